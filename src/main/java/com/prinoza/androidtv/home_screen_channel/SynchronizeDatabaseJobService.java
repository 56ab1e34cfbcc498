/*
 * Job that runs default-channel setup on an AsyncTask background thread. Because onStartJob
 * returns true, the job counts as running until onPostExecute calls jobFinished without asking for
 * a reschedule. If the system stops the job first, onStopJob cancels the task and returns true to
 * request a reschedule. The static schedule method registers the job with ID 0 and requires only a
 * network connection of any type.
 */
package com.prinoza.androidtv.home_screen_channel;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;

public class SynchronizeDatabaseJobService extends JobService {

    private static final String TAG = "SynchronizeDatabaseJobService";
    private SynchronizeDatabaseTask mSynchronizeDatabaseTask;

    private class SynchronizeDatabaseTask extends AsyncTask<SynchronizeDatabaseJobService, Void, Void> {

        private JobParameters mJobParameters;
        private SynchronizeDatabaseJobService mJobService;

        SynchronizeDatabaseTask(SynchronizeDatabaseJobService jobService, JobParameters jobParameters) {
            mJobService = jobService;
            mJobParameters = jobParameters;
        }

        @Override
        protected Void doInBackground(SynchronizeDatabaseJobService ... params) {

            ChannelTvProvider tvProvider = new ChannelTvProvider(getApplicationContext());
            tvProvider.initiateDefaultChannelSetup();
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Clearing the field first means a later onStopJob finds no task and has nothing to
            // cancel.
            mSynchronizeDatabaseTask = null;
            jobFinished(mJobParameters, false);
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        mSynchronizeDatabaseTask = new SynchronizeDatabaseTask(this, jobParameters);
        mSynchronizeDatabaseTask.execute();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        if (mSynchronizeDatabaseTask != null) {
            mSynchronizeDatabaseTask.cancel(true);
            mSynchronizeDatabaseTask = null;
        }
        return true;
    }

    public static void schedule(Context context) {
        // A job scheduled with the same ID replaces any pending job with that ID, so calling this
        // method repeatedly keeps a single job.
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        JobInfo jobInfo = new JobInfo.Builder(
                0 /* dummy since only one job */,
                new ComponentName(context, SynchronizeDatabaseJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        scheduler.schedule(jobInfo);
    }
}
