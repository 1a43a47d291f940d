package com.normerio.shared;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

/**
 * The background update job (API 26 on): runs the check of the AnimeUpdateService named in its
 * extras in the job, then schedules the next run. One job at a time, id 0, as tr's does.
 */
public class UpdateJobService extends JobService {

    /** One run 3 to 5 hours from now; any earlier job of the app is dropped. */
    public static void schedule(Context context, ComponentName job, String service) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("service", service);
        JobInfo.Builder builder = new JobInfo.Builder(0, job);
        builder.setMinimumLatency(3 * 60 * 60 * 1000);
        builder.setOverrideDeadline(5 * 60 * 60 * 1000);
        builder.setExtras(extras);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        try {
            scheduler.cancelAll();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        scheduler.schedule(builder.build());
    }

    /** The AnimeUpdateService of a job scheduled without extras. */
    protected String defaultService() {
        return null;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        String service = params.getExtras().getString("service", defaultService());
        new Thread(() -> {
            try {
                ((UpdateService) Class.forName(service).getDeclaredConstructor().newInstance()).check(getApplicationContext(), null);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            jobFinished(params, false);
            schedule(this, new ComponentName(this, getClass()), service);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
