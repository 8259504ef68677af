/*
 * Stand-in for AndroidX WorkManager's Worker, which no registry here serves: the members the app
 * calls. WorkManager makes a worker from its class with the (Context, WorkerParameters)
 * constructor and calls doWork off the main thread.
 */
package androidx.work;

import android.content.Context;

/** A unit of background work that answers success or retry. */
public abstract class Worker {
    private final Context context;

    public Worker(Context context, WorkerParameters params) {
        this.context = context.getApplicationContext();
    }

    public final Context getApplicationContext() {
        return context;
    }

    public abstract Result doWork();

    /** What doWork answers: success, or retry after a backoff. */
    public static final class Result {
        private static final Result SUCCESS = new Result();
        private static final Result RETRY = new Result();

        private Result() {
        }

        public static Result success() {
            return SUCCESS;
        }

        public static Result retry() {
            return RETRY;
        }
    }
}
