/*
 * Keeps one download handler per conversation id, so a conversation never gets a second handler
 * while it has one. Starting a conversation creates its handler with its own cached thread pool.
 * The no-argument start continues every held handler, stop asks one handler to stop, and removal
 * drops its entry. An entry stays until removeDownloadExecutionFromHashMap is called with its id,
 * and isDownloadInProgress only reports whether such an entry exists.
 */
package tr.com.elrelix.tools;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.helper.DoDownloadFileRequestHandler;
import tr.com.elrelix.etkinlik.model.RelationConversation;

public class DownloadExecutionPool {
	
	private HashMap<String, DoDownloadFileRequestHandler> hashMapDownloadExecution;
	private AlchemyApplication alchemy;

	public DownloadExecutionPool(AlchemyApplication instance) {
		this.alchemy = instance;
		hashMapDownloadExecution = new HashMap<String, DoDownloadFileRequestHandler>();
	}

	public boolean isDownloadInProgress(RelationConversation convo) {
		return hashMapDownloadExecution.containsKey(convo.getId());
	}

	public void startDownloadExecution(RelationConversation convo) {
		if(!hashMapDownloadExecution.containsKey(convo.getId())) {
			// Each conversation gets a new cached pool, which the handler receives along with the
			// conversation and the application.
			ExecutorService executor =  Executors.newCachedThreadPool();
			DoDownloadFileRequestHandler handler = new DoDownloadFileRequestHandler(convo, alchemy, executor);
			hashMapDownloadExecution.put(convo.getId(), handler);
		}
	}

	// Continues every download held in the pool.
	public void startDownloadExecution() {
		for(DoDownloadFileRequestHandler handler : hashMapDownloadExecution.values())
		{
			// The handler's monitor is held while it continues, so other code that synchronizes on
			// the same handler waits.
			synchronized (handler) {
				handler.continueDownload();
			}	
		}
	}

	// Stops the download of the given conversation, if one is in progress.
	public void stopDownloadExecution(RelationConversation convo) {
		if(isDownloadInProgress(convo)) {
			hashMapDownloadExecution.get(convo.getId()).stopDownloadExecution();
		}
	}

	// Removes the download of the given conversation from the pool.
	public void removeDownloadExecutionFromHashMap(String  conversationId) {
		// An id with no entry is ignored.
		if((DoDownloadFileRequestHandler)hashMapDownloadExecution.get(conversationId)!=null)
		{
			hashMapDownloadExecution.remove(conversationId);
		}
	}
}
