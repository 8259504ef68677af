/*
 * Stand-in for AndroidX WorkManager, which no registry here serves. It keeps unique periodic work
 * by name on one background thread: each run makes the worker from its class and calls doWork,
 * at once and again each period; a retry answer runs it again after a backoff that doubles from
 * 30 seconds. There is one instance per application, as on a phone; a new application gets a
 * fresh one and the old one's work stops.
 */
package androidx.work;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Runs the app's background work. */
public final class WorkManager {
    private static final long BACKOFF_MILLIS = 30_000L;
    private static WorkManager instance;

    private final Context context;
    private final Map<String, PeriodicWorkRequest> unique = new HashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "WorkManager");
        thread.setDaemon(true);
        return thread;
    });

    private WorkManager(Context context) {
        this.context = context;
    }

    public static synchronized WorkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            if (instance != null) instance.executor.shutdownNow();
            instance = new WorkManager(app);
        }
        return instance;
    }

    public synchronized void enqueueUniquePeriodicWork(String name, ExistingPeriodicWorkPolicy policy,
            PeriodicWorkRequest request) {
        if (unique.containsKey(name) && policy == ExistingPeriodicWorkPolicy.KEEP) return;
        unique.put(name, request);
        executor.scheduleAtFixedRate(() -> run(request, 0), 0, request.intervalMillis, TimeUnit.MILLISECONDS);
    }

    private void run(PeriodicWorkRequest request, int attempt) {
        Worker.Result result;
        try {
            result = request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters()).doWork();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make " + request.workerClass.getName(), e);
        }
        // The backoff doubles with each retry, up to about four hours.
        if (result == Worker.Result.retry() && !executor.isShutdown()) {
            executor.schedule(() -> run(request, attempt + 1), BACKOFF_MILLIS << Math.min(attempt, 9),
                    TimeUnit.MILLISECONDS);
        }
    }
}
