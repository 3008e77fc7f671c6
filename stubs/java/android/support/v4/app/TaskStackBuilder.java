// Plain stand-in for the Android support library (TaskStackBuilder), not the real library.
package android.support.v4.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** Hands each call on to the framework's android.app.TaskStackBuilder. */
public class TaskStackBuilder {
    private final android.app.TaskStackBuilder stack;

    private TaskStackBuilder(Context context) {
        stack = android.app.TaskStackBuilder.create(context);
    }

    public static TaskStackBuilder create(Context context) {
        return new TaskStackBuilder(context);
    }

    /** Adds the intent with its parent stack. */
    public TaskStackBuilder b(Intent intent) {
        stack.addNextIntentWithParentStack(intent);
        return this;
    }

    public PendingIntent getPendingIntent(int requestCode, int flags) {
        return stack.getPendingIntent(requestCode, flags);
    }
}
