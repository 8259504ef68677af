/*
 * Runs as a WorkManager job that recomputes Shabbat times through TimesRepository.refresh. Any
 * exception makes WorkManager reschedule the job by its backoff policy instead of failing it.
 */
package net.dorverix.shabbat;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Background worker that refreshes Shabbat times. */
public class RefreshWorker extends Worker {

    public RefreshWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        try {
            TimesRepository.refresh(getApplicationContext());
            return Result.success();
        } catch (Exception e) {
            return Result.retry();
        }
    }
}
