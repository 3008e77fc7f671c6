/*
 * Runs one of several entry points under Robolectric while a ConfigServer answers the app's
 * network requests, and prints to standard output what a user would see: screen texts, dialogs,
 * toasts, started intents, notifications and tracked hits. The entry and its options come from
 * system properties read through arg. Each run method drives its component through setup, lets the
 * main looper and background threads run for a while, optionally performs one click or touch
 * sequence, then prints the outcome and tears the component down. The server is stopped in a
 * finally block, so the proxy properties are restored even when an entry throws.
 */
package com.beltavio.christmassparks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (README): runs one entry point under Robolectric, the host here, and prints what it shows.
 * Left out of the normal test run; picked with -Dtest=Launcher -Dentry=main|settings|wallpaper|push|components.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    private static String arg(String name, String fallback) {
        String value = System.getProperty(name);
        // An unset property and an empty one both give the fallback, so passing -Dclick= behaves
        // like leaving click out.
        return value == null || value.isEmpty() ? fallback : value;
    }

    @Test
    public void start() throws Exception {
        String entry = arg("entry", "main");
        System.out.println("== entry: " + entry);
        // Started before any entry, so config and image fetches made during activity setup already
        // reach the stub files.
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
            // Each step advances the looper clock by 50 ms and then sleeps 50 ms of real time, so
            // looper time keeps pace with background threads; 3000 ms gives at most 60 steps.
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
        // setup runs the activity through create, start and resume, so the first printDialogs call
        // below prints any dialog shown during creation.
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // The host's part: a device's live-wallpaper picker (-Dpicker=change), only its chooser (chooser), or none.
        String picker = arg("picker", "change");
        if (!picker.equals("none")) {
            android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
            info.activityInfo = new android.content.pm.ActivityInfo();
            info.activityInfo.packageName = "com.example.picker";
            info.activityInfo.name = "com.example.picker.Picker";
            // The handler is registered after setup but before any click, so it only changes what
            // the set-wallpaper button can resolve.
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(picker.equals("chooser")
                    ? WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER : WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER), info);
        }
        printDialogs("while loading");
        // millis defaults to 3000, and the screen is printed only after that time so the loaded
        // config shows in it.
        runLooper(Long.parseLong(arg("millis", "3000")));
        show(activity, "main");
        String click = arg("click", "");
        if (!click.isEmpty() && !activity.isFinishing()) {
            // click is a view id name such as setWallpaper, looked up in the app's own package; an
            // activity that is already finishing, as after a notification extra, is not clicked.
            int id = activity.getResources().getIdentifier(click, "id", activity.getPackageName());
            System.out.println("-- click " + click);
            activity.findViewById(id).performClick();
            // The 500 ms run lets the click's posted work and any resulting dialog appear before
            // the dialogs are printed.
            runLooper(500);
            printDialogs("after click");
        }
        printOutcome();
        // Teardown goes through pause, stop and destroy in lifecycle order after the outcome has
        // been printed.
        controller.pause().stop().destroy();
    }

    private void runSettings() throws Exception {
        org.robolectric.android.controller.ActivityController<Settings> controller =
                Robolectric.buildActivity(Settings.class).setup();
        Settings activity = controller.get();
        printDialogs("while loading");
        runLooper(Long.parseLong(arg("millis", "3000")));
        show(activity, "settings");
        String click = arg("click", "");
        if (!click.isEmpty()) {
            // Here click is a preference key, not a view id.
            android.preference.Preference preference = activity.findPreference(click);
            System.out.println("-- click " + click + ": " + preference);
            android.widget.ListView list = activity.getListView();
            // Settings shows its preferences in a ListView, so the click goes through the adapter
            // position whose item is that same preference object; getView builds a fresh row view
            // for the click.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i) == preference) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                }
            }
            runLooper(500);
            printDialogs("after click");
        }
        printOutcome();
        controller.pause().stop().destroy();
        // Lets work posted during teardown run before the server is stopped.
        runLooper(200);
    }

    private void runWallpaper() throws Exception {
        // preview defaults to false. The surface is 1080 by 1920, so 540, 960 used by the touches
        // below is its centre.
        WallpaperHost host = new WallpaperHost(Boolean.parseBoolean(arg("preview", "false")));
        host.surface(1080, 1920).show();
        System.out.println("-- scene: " + host.renderer.e().children.stream()
                .map(o -> o.getClass().getSimpleName()).collect(java.util.stream.Collectors.joining(", ")));
        // Renderer fields are read by name through reflection, so renaming one of them in the
        // renderer breaks this output at run time, not at compile time.
        System.out.println("-- shapes in the cycle: " + java.util.Arrays.toString((int[]) ReflectionHelpers.getField(host.renderer, "shapeTypes")));
        // seconds defaults to 5, which gives about five one-second runs with a state line printed
        // after each.
        long end = System.currentTimeMillis() + 1000 * Long.parseLong(arg("seconds", "5"));
        while (System.currentTimeMillis() < end) {
            runLooper(1000);
            Object vertex = ReflectionHelpers.getField(ReflectionHelpers.getField(host.renderer, "sparkEmitter"), "vertexShader");
            System.out.println("-- frame: shape " + ReflectionHelpers.getField(host.renderer, "shapeCursor")
                    + " fadeIn " + ReflectionHelpers.getField(vertex, "fadeInValue") + " duration " + ReflectionHelpers.getField(vertex, "durationValue")
                    + " fadeOut " + ReflectionHelpers.getField(vertex, "fadeOutValue") + " start " + ReflectionHelpers.getField(vertex, "timeOffsetValue")
                    + "; view angles " + java.util.Arrays.toString((double[]) ReflectionHelpers.getField(host.renderer, "rotationAngles")));
        }
        // touch is a comma-separated list run in order, such as scroll,double-tap; an empty
        // property splits into one empty entry, which the empty case skips without running the
        // looper.
        for (String touch : arg("touch", "").split(",")) {
            switch (touch.trim()) {
                case "fling-down": host.swipe(540, 300, 540, 1500, 100); break;
                case "scroll": host.swipe(900, 960, 200, 960, 300); break;
                case "double-tap": host.doubleTap(540, 960); break;
                case "swipe-up": host.swipe(540, 1500, 540, 300, 100); break;
                // Sends five identical tilt readings in a row.
                case "tilt": for (int i = 0; i < 5; i++) host.tilt(0, 4.9f, 8.5f); break;
                case "": continue;
                default: throw new IllegalArgumentException("unknown touch " + touch);
            }
            // 700 ms per gesture lets its effects play out before the frozen flag, view angles and
            // tilt are printed.
            runLooper(700);
            System.out.println("-- after " + touch.trim() + ": frozen " + ReflectionHelpers.getField(host.renderer, "frozen")
                    + ", view angles " + java.util.Arrays.toString((double[]) ReflectionHelpers.getField(host.renderer, "rotationAngles"))
                    + ", tilt " + ReflectionHelpers.getField(host.renderer, "tiltX") + "/" + ReflectionHelpers.getField(host.renderer, "tiltY"));
        }
        android.media.MediaPlayer player = (android.media.MediaPlayer) ReflectionHelpers.getField(host.renderer, "mediaPlayer");
        if (player != null) {
            StringBuilder playlist = new StringBuilder();
            // The first number of each trackOrder entry is an index into trackIds, so an entry
            // starting with 2.0 names the resource at trackIds[2].
            for (double[] entry : (double[][]) ReflectionHelpers.getField(host.renderer, "trackOrder")) {
                playlist.append(host.service.getResources().getResourceEntryName(((int[]) ReflectionHelpers.getField(host.renderer, "trackIds"))[(int) entry[0]])).append(' ');
            }
            // The volume shown is the left channel as recorded by the shadow player.
            System.out.println("-- music: " + (player.isPlaying() ? "playing" : "stopped") + " at volume " + shadowOf(player).getLeftVolume()
                    + "; shuffled playlist: " + playlist.toString().trim());
        }
        android.media.SoundPool pool = (android.media.SoundPool) ReflectionHelpers.getField(host.renderer, "soundPool");
        if (pool != null) {
            // Only these four sound resources are counted, and only those played at least once are
            // printed.
            for (int id : new int[] {R.raw.accent_down, R.raw.accent_up, R.raw.accent1, R.raw.accent2}) {
                int plays = shadowOf(pool).getResourcePlaybacks(id).size();
                if (plays > 0) System.out.println("-- sound " + host.service.getResources().getResourceEntryName(id) + " played " + plays + "x");
            }
        }
        host.hide();
        // A null mediaPlayer after hide prints released, and a player still held prints kept.
        System.out.println("-- hidden: music " + (ReflectionHelpers.getField(host.renderer, "mediaPlayer") == null ? "released" : "kept"));
        host.destroy();
        printOutcome();
    }

    private void runPush() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The explicit class sends the intent with the messaging action straight to
        // MyFirebaseMessagingService.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        intent.setClassName(context, MyFirebaseMessagingService.class.getName());
        // The messaging stand-in's convention: extras title and body are the notification, the others its data.
        if (!arg("title", "").isEmpty()) intent.putExtra("title", arg("title", ""));
        if (!arg("body", "").isEmpty()) intent.putExtra("body", arg("body", ""));
        // data is one key=value pair, split at the first equals sign as extra is in runMain.
        String data = arg("data", "");
        if (data.contains("=")) {
            intent.putExtra(data.substring(0, data.indexOf('=')), data.substring(data.indexOf('=') + 1));
        }
        System.out.println("-- message: " + intent.getExtras());
        // create followed by startCommand, with flags 0 and start id 1, hands the intent to the
        // service.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        // 200 ms lets work posted by the service, such as a notification, run before the outcome
        // is printed.
        runLooper(200);
        printOutcome();
    }

    /**
     * Counts the dialogs already printed; ShadowDialog keeps shown dialogs in order, so the
     * entries past this count are exactly the new ones.
     */
    private static int dialogsPrinted;

    /** Prints each dialog shown since the last call, and whether it is still showing. */
    private static void printDialogs(String when) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        // When there is no new dialog, a single none line is printed.
        if (shown.size() == dialogsPrinted) System.out.println("-- dialogs " + when + ": none");
        for (Dialog dialog : shown.subList(dialogsPrinted, shown.size())) {
            System.out.println("-- dialog " + when + (dialog.isShowing() ? " (showing):" : " (closed):"));
            printDialog(dialog);
        }
        dialogsPrinted = shown.size();
    }

    private static void printDialog(Dialog dialog) {
        if (dialog instanceof android.app.AlertDialog) {
            // Title and message come from the shadow because AlertDialog has no getters for them;
            // the decor view walk then prints the dialog's visible texts, buttons included.
            CharSequence title = shadowOf((android.app.AlertDialog) dialog).getTitle();
            CharSequence message = shadowOf((android.app.AlertDialog) dialog).getMessage();
            if (title != null && title.length() > 0) System.out.println("   title: " + title);
            if (message != null && message.length() > 0) System.out.println("   message: " + message);
        }
        printTexts(dialog.getWindow().getDecorView(), "   ");
    }

    private static void printOutcome() {
        Application app = RuntimeEnvironment.getApplication();
        // Only the latest toast is printed, even when several were shown.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started;
        // getNextStartedActivity removes each intent it returns, so this loop drains the queue,
        // and a later call prints only newer intents.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("-- intent started: " + started + (started.getExtras() != null ? " extras " + started.getExtras() : ""));
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each notification prints its channel, title and text, and the intent its content
        // PendingIntent would start.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("-- notification on channel " + n.getChannelId() + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + "; opens " + shadowOf(n.contentIntent).getSavedIntent() + " extras " + shadowOf(n.contentIntent).getSavedIntent().getExtras());
        }
        // Every analytics hit recorded in Tracker.HITS is printed.
        for (String hit : com.google.android.gms.analytics.Tracker.HITS) {
            System.out.println("-- tracked: " + hit);
        }
    }

    private static void printTexts(View view, String indent) {
        // An invisible or gone view hides its whole subtree, so hidden buttons and their labels
        // are not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped; the walk is depth first and uses the same indent at every
        // level.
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
        // A view not yet laid out has zero size and gets no screenshot.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The file is written under target relative to the working directory and named after
            // the entry, such as target/main.png.
            File file = new File("target/" + name + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("-- screenshot: " + file.getAbsolutePath());
        }
    }
}
