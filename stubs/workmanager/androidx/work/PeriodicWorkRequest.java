/*
 * Stand-in for AndroidX WorkManager's PeriodicWorkRequest, which no registry here serves: a worker
 * class and the period it runs at.
 */
package androidx.work;

import java.util.concurrent.TimeUnit;

/** Work that runs once at once and then again each period. */
public final class PeriodicWorkRequest {
    final Class<? extends Worker> workerClass;
    final long intervalMillis;

    private PeriodicWorkRequest(Class<? extends Worker> workerClass, long intervalMillis) {
        this.workerClass = workerClass;
        this.intervalMillis = intervalMillis;
    }

    public static final class Builder {
        private final Class<? extends Worker> workerClass;
        private final long intervalMillis;

        public Builder(Class<? extends Worker> workerClass, long repeatInterval, TimeUnit unit) {
            this.workerClass = workerClass;
            this.intervalMillis = unit.toMillis(repeatInterval);
        }

        public PeriodicWorkRequest build() {
            return new PeriodicWorkRequest(workerClass, intervalMillis);
        }
    }
}
