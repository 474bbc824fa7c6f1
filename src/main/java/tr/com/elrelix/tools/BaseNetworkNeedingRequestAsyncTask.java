/*
 * Base request task that refuses to do its work when the application reports no network
 * connection. The final onBackgroundProcessCall checks that flag and then delegates to
 * onNetworkNeedingBackgroundProcessCall, which subclasses implement.
 */
package tr.com.elrelix.tools;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.base.AlchemyBaseActivity;

public abstract class BaseNetworkNeedingRequestAsyncTask<Params, Result> extends
                                                                                BaseRequestAsyncTask<Params, Result> {

   protected BaseNetworkNeedingRequestAsyncTask(AlchemyBaseActivity activity,
                                     Integer progressDialogId) {
      super(activity, progressDialogId);
   }

   @Override
   protected final Result onBackgroundProcessCall(Params... params)
                                                                 throws Exception {
      // The base doInBackground catches this exception and later passes it to onException, so
      // callers see a missing network like any other failure.
      if (!((AlchemyApplication) activity.getApplicationContext()).getExistsNetworkConn())
         throw new NetworkUnavailableException();

      Result result = onNetworkNeedingBackgroundProcessCall(params);
      return result;
   }

   protected abstract Result onNetworkNeedingBackgroundProcessCall(Params... params)
                                                                                    throws Exception;
}
