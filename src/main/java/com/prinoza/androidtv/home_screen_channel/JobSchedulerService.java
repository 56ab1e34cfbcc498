/*
 * Job that starts default-channel setup through ChannelTvProvider and then reports itself finished
 * at once by returning false, so the system keeps no job state while that setup runs.
 */
package com.prinoza.androidtv.home_screen_channel;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class JobSchedulerService extends JobService {
    private static final String TAG = "JobSchedulerService";

    @Override
    public boolean onStartJob(JobParameters jobParameters)
    {
        ChannelTvProvider tvProvider = new ChannelTvProvider(getApplicationContext());
        tvProvider.initiateDefaultChannelSetup();
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters)
    {
        return false;
    }
}
