package com.beltavio.christmassparks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): runs one entry point under Robolectric, the host here, and prints what it shows.
 * Left out of the normal test run; picked with -Dtest=Launcher -Dentry=main|settings|wallpaper|push|components.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    private static String arg(String name, String fallback) {
        String value = System.getProperty(name);
        return value == null || value.isEmpty() ? fallback : value;
    }

    @Test
    public void start() throws Exception {
        String entry = arg("entry", "main");
        System.out.println("== entry: " + entry);
        ConfigServer server = ConfigServer.start();
        try {
            switch (entry) {
                case "main": runMain(); break;
                case "settings": runSettings(); break;
                case "wallpaper": runWallpaper(); break;
                case "push": runPush(); break;
                case "components": com.google.firebase.components.ComponentsExample.run(System.out); break;
                default: throw new IllegalArgumentException("unknown entry " + entry);
            }
        } finally {
            server.stop();
        }
    }

    /** Lets the main looper run for the given time while background threads (config loads) work. */
    private static void runLooper(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private void runMain() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        String extra = arg("extra", "");
        if (extra.contains("=")) {
            intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
        }
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        printDialog("while loading");
        runLooper(Long.parseLong(arg("millis", "3000")));
        show(activity, "main");
        String click = arg("click", "");
        if (!click.isEmpty() && !activity.isFinishing()) {
            int id = activity.getResources().getIdentifier(click, "id", activity.getPackageName());
            System.out.println("-- click " + click);
            activity.findViewById(id).performClick();
            runLooper(500);
            printDialog("after click");
        }
        printOutcome();
        controller.pause().stop().destroy();
    }

    private void runSettings() throws Exception {
        org.robolectric.android.controller.ActivityController<Settings> controller =
                Robolectric.buildActivity(Settings.class).setup();
        Settings activity = controller.get();
        printDialog("while loading");
        runLooper(Long.parseLong(arg("millis", "3000")));
        show(activity, "settings");
        String click = arg("click", "");
        if (!click.isEmpty()) {
            android.preference.Preference preference = activity.findPreference(click);
            System.out.println("-- click " + click + ": " + preference);
            android.widget.ListView list = activity.getListView();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i) == preference) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                }
            }
            runLooper(500);
            printDialog("after click");
        }
        printOutcome();
        controller.pause().stop().destroy();
        runLooper(200);
    }

    private void runWallpaper() throws Exception {
        // Filled in from the wallpaper host helper.
        throw new UnsupportedOperationException();
    }

    private void runPush() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        intent.setClassName(context, MyFirebaseMessagingService.class.getName());
        // Filled in from the messaging stand-in's convention.
        throw new UnsupportedOperationException();
    }

    private static void printDialog(String when) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            System.out.println("-- dialog " + when + ": none");
            return;
        }
        System.out.println("-- dialog " + when + ":");
        if (dialog instanceof android.app.AlertDialog) {
            CharSequence title = shadowOf((android.app.AlertDialog) dialog).getTitle();
            CharSequence message = shadowOf((android.app.AlertDialog) dialog).getMessage();
            if (title != null && title.length() > 0) System.out.println("   title: " + title);
            if (message != null && message.length() > 0) System.out.println("   message: " + message);
        }
        printTexts(dialog.getWindow().getDecorView(), "   ");
    }

    private static void printOutcome() {
        Application app = RuntimeEnvironment.getApplication();
        for (Toast toast : shadowOf(app).getShownToasts()) {
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("-- intent started: " + started + (started.getExtras() != null ? " extras " + started.getExtras() : ""));
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("-- notification on channel " + n.getChannelId() + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + "; opens " + shadowOf(n.contentIntent).getSavedIntent() + " extras " + shadowOf(n.contentIntent).getSavedIntent().getExtras());
        }
        // Tracked hits: filled in from the analytics stand-in.
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("-- screen " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : "") + ":");
        printTexts(root, "   ");
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/" + name + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("-- screenshot: " + file.getAbsolutePath());
        }
    }
}
