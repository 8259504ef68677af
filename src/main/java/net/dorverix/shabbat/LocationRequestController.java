/*
 * Runs one location request at a time. start cancels any earlier request, then either acquires a
 * location at once or asks for permission and waits for permissionResult. The generation counter
 * is read when a source request is made and raised by every cancel, so callbacks from a replaced
 * or cancelled request are dropped. The caller's callback runs at most once, after the controller
 * has been reset.
 */
package net.dorverix.shabbat;

/**
 * Sequences runtime permission, location acquisition and cancellation.
 * Each start/cancel invalidates older callbacks so stale location results are ignored.
 */
final class LocationRequestController {
    interface Permission {
        boolean granted();
        void request();
    }

    interface Source {
        void request(Callback callback);
        void cancel();
    }

    interface Callback {
        void success(LocationFix fix);
        void failure(String message);
    }

    private final Permission permission;
    private final Source source;
    private Callback callback;
    private int generation;
    private boolean waitingForPermission;

    LocationRequestController(Permission permission, Source source) {
        this.permission = permission;
        this.source = source;
    }

    void start(Callback callback) {
        cancel();
        this.callback = callback;
        if (permission.granted()) {
            acquire();
        } else {
            waitingForPermission = true;
            permission.request();
        }
    }

    void permissionResult(boolean grantedByUser) {
        // Ignores results that arrive when no permission request is pending, for example after
        // cancel.
        if (!waitingForPermission || callback == null) return;
        waitingForPermission = false;
        // Checks the real permission state as well as the reported result, so a grant that did not
        // take effect still ends in failure.
        if (grantedByUser && permission.granted()) {
            acquire();
        } else {
            finishFailure("הרשאת המיקום לא ניתנה. אפשר לבחור עיר מהרשימה.");
        }
    }

    private void acquire() {
        final int request = generation;
        source.request(new Callback() {
            @Override public void success(LocationFix fix) {
                if (request != generation || callback == null) return;
                Callback current = callback;
                // Resetting before delivery lets the success handler call start again without the
                // new request being wiped.
                cancel();
                current.success(fix);
            }
            @Override public void failure(String message) {
                if (request == generation) finishFailure(message);
            }
        });
    }

    private void finishFailure(String message) {
        Callback failedCallback = callback;
        cancel();
        if (failedCallback != null) failedCallback.failure(message);
    }

    boolean active() {
        return callback != null;
    }

    void cancel() {
        // Raising generation invalidates any source callback still in flight. source.cancel is
        // called even when no request is active.
        generation++;
        callback = null;
        waitingForPermission = false;
        source.cancel();
    }
}
