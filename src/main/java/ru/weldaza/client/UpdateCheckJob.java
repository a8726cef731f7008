/*
 * Runs a scheduled update check; returning true keeps the job open until the check's callback
 * calls jobFinished, and onStopJob returning true asks the system to reschedule.
 */
package ru.weldaza.client;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class UpdateCheckJob extends JobService {
    @Override public boolean onStartJob(JobParameters job) {
        AppUpdates.get(this).check(false, () -> jobFinished(job, false));
        return true;
    }

    @Override public boolean onStopJob(JobParameters job) { return true; }
}
