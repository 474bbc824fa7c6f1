/*
 * Routes outgoing conversations to workers, one per context id, run on a pool of five scheduled
 * threads. Once a session cookie exists, run hands the conversations in the application's queue to
 * workers, clears the queue and returns; without a cookie it tries a silent login and waits.
 * Workers call back imDone to unregister, or restartMe to be replaced by a new worker that takes
 * over their pending messages. notifyProcessors wakes the run loop and every worker.
 */
package tr.com.elrelix.tools;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.etkinlik.service.UpdaterService;

public class MessageProcessor implements Runnable {

  private static final String TAG = MessageProcessor.class.getCanonicalName();

  public static final int CORE_POOL_SIZE = 5;

  private final String name;

  /**
   * Once set, the run loop stops at its next check, which happens only after any wait it is in has
   * ended.
   */
  private boolean paused = false;

  private AlchemyApplication alchemy;

  private UpdaterService updaterService;

  /**
   * The run loop waits on this monitor, and notifyProcessors wakes it.
   */
  private final Object lockProcessor = new Object();

  private List<RelationConversation> listRelationConversation;

  private static final long DELAY = 30 * 1000;

  private static final int MINUTE = 60 * 1000;
  private static final int SECOND = 1000;

  private Future<MessageProcessor> future;

  private ScheduledExecutorService scheduledExecutorService;

  /**
   * Workers on pool threads change this map through imDone and restartMe while addMessage may run
   * on another thread.
   */
  private Map<String, MessageProcessorWorker> mapProcessors;

  private TellMeStringUtils tellMeStringUtils;

  private MessageProcessor(String name, UpdaterService updaterService) {
    this.name = name;
    this.updaterService = updaterService;
    alchemy = (AlchemyApplication) updaterService.getApplication();
    tellMeStringUtils = new TellMeStringUtils();

    mapProcessors = new ConcurrentHashMap<String, MessageProcessorWorker>();
    scheduledExecutorService = Executors.newScheduledThreadPool(CORE_POOL_SIZE);

  }

  public MessageProcessor(UpdaterService updaterService) {
    this("UpdaterService - MessageProcessor", updaterService);
  }

  public void deactivate() {
    paused = true;
  }

  public void notifyProcessors() {
    synchronized (lockProcessor) {
      lockProcessor.notifyAll();
    }

    synchronized (this) {
      notifyAll();
    }

    for (MessageProcessorWorker worker : mapProcessors.values()) {
      worker.notifyWorker();
    }
  }

  @Override
  public void run() {
    listRelationConversation = alchemy.getListMessageProcessorQueue();
    while (true && !paused) {
      try {
        if (alchemy.getCookie() != null) {
          if (listRelationConversation.size() > 0) {
            addMessages(listRelationConversation);
            listRelationConversation.clear();
            // Returning ends this run once the queue is handed off, so conversations added later
            // need a new run.
            return;
          }

          synchronized (lockProcessor) {
            if (listRelationConversation.size() == 0) {
              // Checking the size under the lock skips the wait if items have already arrived;
              // after notifyProcessors wakes it, the loop reads the queue again.
              lockProcessor.wait();
            }
          }
          continue;
        } else {
          // A silent login is tried only when a non-empty password is stored.
          if (alchemy.getUserPassword() != null && alchemy.getUserPassword().length() != 0)
            alchemy.doSilentLogin();
        }
        if (alchemy.getCookie() == null) {
          synchronized (lockProcessor) {
            // Waits up to 150000 ms, or less if notified, before trying to log in again.
            lockProcessor.wait(150000L /* 2.5 min. */);
          }
        }
      } catch (RuntimeException e) {
        e.printStackTrace();
        // The loop keeps running after it asks the service for a restart.
        updaterService.restartMessageProcessor();
      } catch (InterruptedException e) {
        e.printStackTrace();
        // An interrupt sets paused, so the loop ends.
        deactivate();
      }
    }
  }

  public AlchemyApplication getApplication() {
    return (AlchemyApplication) updaterService.getApplication();
  }

  void restartMe(MessageProcessorWorker workerWhichRestarting) {
    String contextId = workerWhichRestarting.getContextId();
    // The worker registered for this context is the one replaced, and it may not be the same
    // object as the caller.
    MessageProcessorWorker aWorker = mapProcessors.get(contextId);
    if (aWorker != null) {
      aWorker.deactivate();
      aWorker.getFuture().cancel(true);
      mapProcessors.remove(contextId);

      // the new worker takes over the state of the registered one
      MessageProcessorWorker newWorker = new MessageProcessorWorker(this, contextId);
      newWorker.addMessages(aWorker.getListRelationConversation());
      newWorker.setTryingMessage(aWorker.getTryingMessage());
      newWorker.setTryingMessageSameCount(aWorker.getTryingMessageSameCount());
      mapProcessors.put(contextId, newWorker);
      // The replacement is put in the map before it is submitted, so an addMessage for this
      // context finds it instead of creating another worker.
      newWorker.setFuture((Future) scheduledExecutorService.submit(newWorker));
    }
  }

  void imDone(MessageProcessorWorker workerWhichSayingImDone) {
    String contextId = workerWhichSayingImDone.getContextId();
    MessageProcessorWorker aWorker = mapProcessors.get(contextId);
    if (aWorker != null) {
      // Removing the entry lets the next addMessage for this context start a new worker.
      mapProcessors.remove(contextId);
    }
  }

  public void addMessage(RelationConversation convo) {
    String contextId = determineContextId(convo);

    MessageProcessorWorker aWorker = mapProcessors.get(contextId);
    if (aWorker == null) {
      aWorker = new MessageProcessorWorker(this, contextId);
      mapProcessors.put(contextId, aWorker);
      // A worker is registered and submitted only for a context that has none; later messages for
      // that context go to the running worker.
      aWorker.setFuture((Future) scheduledExecutorService.submit(aWorker));
    }
    aWorker.addMessage(convo);
  }

  public void addMessages(List<RelationConversation> convos) {
    for (RelationConversation convo : convos) {
      addMessage(convo);
    }
  }

  private String determineContextId(RelationConversation convoToBeSent) {
    // Conversations with no id are grouped by chat session id; every conversation that has an id
    // gets the same fixed key, so they all go to one worker.
    return convoToBeSent.getId() == null ? convoToBeSent.getChatSessionId()
                                         : "-notification-queue-for-delivery-and-notify-";
  }

  public Future<MessageProcessor> getFuture() {
    return future;
  }

  public void setFuture(Future<MessageProcessor> future) {
    this.future = future;
  }

}
