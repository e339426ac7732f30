/*
 * Runs a scheduled job that starts a key-map download thread on the application context and marks
 * the job finished, without rescheduling, when that thread calls back.
 */
package com.mivarex.bsperipheral.gamepad;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.util.Log;

public class BsGamePadKeyMapDownloadJobService extends JobService {
    private static final String TAG = "DownloadJobService";
    private static final boolean DEBUG = true;

    public void startDownloadThread(Context context, JobParameters params) {
        if (context == null) return;
        BsGamePadKeyMapDownloadThread thread = new BsGamePadKeyMapDownloadThread();
        if (DEBUG) Log.d(TAG,"startDownloadThread : thread = " + thread);
        thread.setContext(context);
        // With null params no finish listener is set, so the thread runs without reporting back to
        // the scheduler.
        if (params != null) {
            thread.setFinishListener(new BsGamePadKeyMapDownloadThread.FinishListener() {
                @Override
                public void onFinish() {
                    BsGamePadKeyMapDownloadJobService.this.jobFinished(params, false);
                }
            });
        }
        thread.start();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (DEBUG) Log.d(TAG,"onStartJob");
        Context context = getApplicationContext();
        startDownloadThread(context,params);
        // Returning true keeps the job open until jobFinished is called from the thread's
        // listener.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (DEBUG) Log.d(TAG,"onStopJob");
        // Returning false means a job stopped by the system is not rescheduled; the running thread
        // is not interrupted here.
        return false;
    }
}
