/*
 * Runs the periodic key-map download scheduled by the control manager: each run starts a download
 * thread and reports the job finished when that thread's listener fires.
 */
package com.mivarex.gamecontroller.gamepad;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.util.Log;

public class BsGamePadKeyMapDownloadJobService extends JobService {

    private static final String TAG = "DownloadJobService";
    private static final boolean DEBUG = true;

    @Override
    public boolean onStartJob(JobParameters job) {
        if (DEBUG) {
            Log.d(TAG, "onStartJob");
        }
        startDownloadThread(getApplicationContext(), job);
        // Returning true keeps the job active until jobFinished is called from the finish
        // listener.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        if (DEBUG) {
            Log.d(TAG, "onStopJob");
        }
        // No reschedule is asked for when the system stops the job early, and the running thread
        // is not interrupted here.
        return false;
    }

    public void startDownloadThread(Context context, final JobParameters jobParameters) {
        if (context == null) {
            return;
        }

        BsGamePadKeyMapDownloadThread downloadThread = new BsGamePadKeyMapDownloadThread();
        if (DEBUG) {
            Log.d(TAG, "startDownloadThread : thread = " + downloadThread);
        }
        downloadThread.setContext(context);

        // Without job parameters the thread still runs, but nothing reports a finished job.
        if (jobParameters != null) {
            downloadThread.setFinishListener(new BsGamePadKeyMapDownloadThread.FinishListener() {
                @Override
                public void onFinish() {
                    // Passing false asks for no retry; the periodic schedule stays in place.
                    jobFinished(jobParameters, false);
                }
            });
        }
        downloadThread.start();
    }
}
