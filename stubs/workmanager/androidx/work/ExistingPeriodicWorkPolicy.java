/*
 * Stand-in for AndroidX WorkManager's ExistingPeriodicWorkPolicy, which no registry here serves:
 * the policy the app uses.
 */
package androidx.work;

/** What enqueueUniquePeriodicWork does when work of that name exists: KEEP leaves it as it is. */
public enum ExistingPeriodicWorkPolicy {
    KEEP
}
