// Stand-in for Firebase JobDispatcher's JobService: a Service that runs onStartJob for each job it is
// started with and stops itself when onStartJob returns false (the work is done).
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class JobService extends Service {

    static final String EXTRA_EXTRAS = "jobExtras";

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getBundleExtra(EXTRA_EXTRAS);
            JobParameters job = new JobParameters(extras == null ? new Bundle() : extras);
            if (!onStartJob(job)) {
                stopSelf(startId);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
