/*
 * AsyncTask base that wraps a subclass's background call with an optional progress dialog, a
 * once-per-second countdown and a timeout. When a dialog id is given, a timer thread publishes an
 * empty progress tick every second. onProgressUpdate counts those ticks on the UI thread, updates
 * the message and cancels the task once the timeout is reached. Any exception from
 * onBackgroundProcessCall is stored, not thrown, and onPostExecute passes it to onException or
 * passes the result to onSuccess. Every finishing path calls the subclass's reset.
 */
package tr.com.elrelix.tools;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.zalviro.R;

public abstract class BaseRequestAsyncTask<Params, Result> extends
                                                          AsyncTask<Params, String, Result> {

   private static final int _MAX_PROGRESS = 60;
   protected AlchemyBaseActivity activity;
   private ProgressDialog progressDialog;
   private Integer progressDialogId;
   /**
    * When true, the dialog shows the seconds left; when false, it shows a plain wait message.
    */
   private boolean isCountDownTimer = true;
   /**
    * Tick counter, starting at 1, compared with timeoutPeriod in onProgressUpdate.
    */
   private int time;
   /**
    * Timeout measured in timer ticks of about one second each; 60 unless setTimeoutPeriod changes
    * it.
    */
   private int timeoutPeriod = _MAX_PROGRESS;
   private Thread timeThread;
   private Params[] params;
   /**
    * Set on timeout so the timer thread's loop stops after its next sleep.
    */
   private boolean outOfTime = false;
   private Exception exception;

   protected BaseRequestAsyncTask(AlchemyBaseActivity activity,
                                  Integer progressDialogId) {
      this.activity = activity;
      this.progressDialogId = progressDialogId;
      this.time = 1;
   }

   public boolean isCountDownTimer() {
      return isCountDownTimer;
   }

   public void setCountDownTimer(boolean isCountDownTimer) {
      this.isCountDownTimer = isCountDownTimer;
   }

   @Override
   protected void onPreExecute() {
      super.onPreExecute();
      outOfTime = false;
      if (progressDialogId != null) {
         progressDialog = activity.getProgressDialog();
         progressDialog.show();
      }
   }

   @Override
   protected void onProgressUpdate(String... values) {
      // an empty update is a tick of the timer thread
      if (values == null || values.length <= 0) {
         // With the default period of 60, the first tick raises time to 2 and shows 58 seconds.
         // The tick that finds time at 59 shows 0, and the next one, with time at 60, times out.
         if (timeoutPeriod <= time) {
            callOutOfTime();
         } else {
            if (progressDialog != null) {
               if (isCountDownTimer) {
                  progressDialog
                                 .setMessage(activity.getResources()
                                                .getString(R.string.general_please_wait_for_seconds)
                                                + " "
                                                + (timeoutPeriod - ++time)
                                                + " "
                                                + activity.getResources()
                                                          .getString(R.string.general_period_seconds)
                                                + ".");
               } else {
                  progressDialog.setMessage(activity
                                                    .getResources()
                                                    .getString(R.string.general_please_wait));
               }
            }
         }
      }
   }

   private void callOutOfTime() {
      // cancel(true) interrupts the worker thread and makes AsyncTask call onCancelled instead of
      // onPostExecute, so a timed-out subclass gets onOutOfTime and the cancel hooks as well.
      cancel(true);
      timeThread.interrupt();
      dismissProgressDialog();
      outOfTime = true;
      reset();
      onOutOfTime();
   }

   @Override
   protected Result doInBackground(Params... params) {
      this.params = params;
      // onProgressUpdate ignores a non-empty update, so this does not count as a tick.
      publishProgress("Reading, please wait..");

      // Interrupting the sleep still publishes one last tick before the thread ends.
      timeThread = new Thread() {
         @Override
         public void run() {
            try {
               do {
                  sleep(1000);
                  publishProgress();
               } while (!outOfTime);
            } catch (InterruptedException e) {
               publishProgress();
            }
         }
      };

      // Without a dialog id no timer runs, so there is no countdown and no timeout.
      if (progressDialogId != null) {
         timeThread.start();
      }

      exception = null;
      try {
         return onBackgroundProcessCall(params);
      } catch (Exception e) {
         exception = e;
      } finally {
         if (progressDialogId != null) {
            // Stops the timer once the work ends, whether it returned or threw.
            timeThread.interrupt();
         }
      }

      return null;
   }

   protected abstract Result onBackgroundProcessCall(Params... params)
                                                                      throws Exception;

   public Exception getException() {
      return exception;
   }

   @Override
   protected void onPostExecute(Result result) {
      if (exception != null) {
         dismissProgressDialog();
         reset();
         onException(exception, params);
      } else {
         // reset runs before onSuccess, and the dialog is dismissed even when onSuccess throws.
         reset();
         try {
            onSuccess(result);
         } finally {
            dismissProgressDialog();
         }
      }
   }

   protected abstract void onSuccess(Result result);

   public void setTimeoutPeriod(int timeoutPeriod) {
      this.timeoutPeriod = timeoutPeriod;
   }

   protected void onOutOfTime() {
      Toast.makeText(activity, R.string.general_timeout, Toast.LENGTH_LONG)
              .show();
   }

   protected abstract void onException(Exception e, Params... params);

   private void dismissProgressDialog() {
      if (progressDialog != null) {
         progressDialog.dismiss();
      }
   }

   protected abstract void reset();

   /**
    * Called on the UI thread after a cancel, including the timeout cancel; reset runs between two
    * hooks that subclasses may override.
    */
   @Override
   protected void onCancelled(Result result) {
      onCancelledBeforeReset(result);
      reset();
      onCancelledAfterReset(result);
   }

   protected void onCancelledBeforeReset(Result result) {

   }

   protected void onCancelledAfterReset(Result result) {

   }
}
