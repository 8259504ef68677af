/*
 * Stand-in for AndroidX WorkManager's WorkerParameters, which no registry here serves. The app
 * only hands it on to Worker, so it carries nothing.
 */
package androidx.work;

/** Parameters that WorkManager passes to a new worker. */
public final class WorkerParameters {
}
