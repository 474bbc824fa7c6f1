/*
 * enqueueWork queues an intent as work for this JobIntentService under the fixed job id 42, so
 * every call feeds the same job.
 */
package tr.com.elrelix.etkinlik.firebase;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

public class FcmRegistrationJobIntentService extends JobIntentService {

    static final int JOB_ID = 42;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, FcmRegistrationJobIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

    }

}
