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

    /** The framework asks for a mutability flag from API 31 on; without one the intent is immutable. */
    public PendingIntent getPendingIntent(int requestCode, int flags) {
        if ((flags & (PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_IMMUTABLE)) == 0) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return stack.getPendingIntent(requestCode, flags);
    }
}
