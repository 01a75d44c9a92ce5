/*
 * Drives the app under Robolectric from system properties. start() builds the launch intent and
 * its extras, copies a publication folder and an optional zip to where the app looks for them,
 * opens the first activity and then runs each step of -Dactions. open(), show() and
 * returnIfFinished() share a stack of activity controllers. show() settles the looper, prints the
 * screen's texts, toast and dialog, writes a numbered PNG and follows the first activity this
 * package started. returnIfFinished() pops back to the activity below when the shown one finishes
 * and passes on its result.
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android starts it (README, "Start"). Not part of the test suite: run it
 * with {@code mvn test -Dtest=AppRunner [-Dactivity=...] [-Dextras=k=v,...] [-Dpublication=DIR] [-Dobb=ZIP] [-Dactions=...]}.
 * It follows each activity the app starts, prints what each screen shows and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-port", shadows = AssetListShadow.class)
public class AppRunner {
    /**
     * PNGs go under target/screens of the project.basedir property, or of the working folder when
     * that property is unset.
     */
    private final File screens = new File(System.getProperty("project.basedir", "."), "target/screens");
    /**
     * The activity now on screen; every action and every call to show() works on it.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Unfinished activities under the current one, most recent first, kept by push and pop like a
     * back stack.
     */
    private final ArrayDeque<ActivityController<? extends Activity>> below = new ArrayDeque<>();
    /**
     * Intents started with a request code, keyed by object identity so that the finished
     * activity's own getIntent() finds its entry; returnIfFinished() delivers a result only for
     * these.
     */
    private final Map<Intent, Intent> forResult = new IdentityHashMap<>();
    /**
     * Counts the screens shown so far and numbers both the printed headings and the PNG files,
     * e.g. 3-Kiosk.png.
     */
    private int screen;
    /**
     * The last toast and dialog already printed, so each one is reported once even while it stays
     * the latest on later screens.
     */
    private Toast toast;
    private AlertDialog dialog;

    @Test
    public void start() throws Exception {
        // Setting -Dlog to any value sends the Android log to standard output.
        if (System.getProperty("log") != null) ShadowLog.stream = System.out;
        // Robolectric plays no media: each sound or movie file plays as a minute of silence.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Context context = RuntimeEnvironment.getApplication();
        String activity = System.getProperty("activity", "");
        Intent intent;
        // With no -Dactivity the package's launcher activity starts; a name beginning with a dot
        // is taken relative to the package name.
        if (activity.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            intent = new Intent(Intent.ACTION_MAIN).setClassName(context, activity.startsWith(".") ? context.getPackageName() + activity : activity);
        }
        // -Dextras is a comma list of key=value pairs; pairs without '=' are skipped, and the key
        // ends at the first '=', so "a=b=c" gives key a and value "b=c". Only the literal values
        // true and false become boolean extras; every other value stays a string.
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (!pair.contains("=")) continue;
            String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
            if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
            else intent.putExtra(key, value);
        }
        if ("library".equals(intent.getStringExtra("appType"))) {
            throw new IllegalArgumentException("Library mode opens only through TwixlIntent, behind its API key check");
        }
        // The publication is copied before open(), so it is already on disk when the activity is
        // built.
        placePublication(context, intent);
        String obb = System.getProperty("obb", "");
        if (!obb.isEmpty()) {
            // The zip is copied into the obb folder of this package on the emulated external
            // storage.
            File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
            FileUtils.copyFileToDirectory(new File(obb), obbDir);
            System.out.println("zip placed in " + obbDir);
        }
        // The folder must exist before show() writes the first PNG.
        screens.mkdirs();
        open(intent);
        // Actions are separated by ';' and blank ones are skipped. After each action the screen is
        // shown again, unless the action finished the activity, in which case returnIfFinished()
        // has already shown the one below.
        for (String action : System.getProperty("actions", "").split(";")) {
            if (action.trim().isEmpty()) continue;
            System.out.println("--- " + action.trim());
            perform(action.trim());
            if (!returnIfFinished()) show();
        }
    }

    /** Starts an activity, shows it, and follows the activities it starts in turn. */
    private void open(Intent intent) throws Exception {
        // Needs an explicit intent: the activity class comes from the intent's component.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // A finishing activity is not pushed, so returning never lands on it.
        if (controller != null && !controller.get().isFinishing()) below.push(controller);
        // setup() takes the new activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(type, intent).setup();
        show();
        // An activity that finishes during setup goes straight back to the one below.
        returnIfFinished();
    }

    /** As Android does when an activity finishes: its result goes to the one below, which shows again. */
    private boolean returnIfFinished() throws Exception {
        // Nothing happens while the activity runs. With an empty stack, a finished first activity
        // stays current, so its last screen is the one that remains.
        if (!controller.get().isFinishing() || below.isEmpty()) return false;
        // Lets pending work of the finishing activity run before it is left.
        settle();
        Activity finished = controller.get();
        controller = below.pop();
        System.out.println("back to " + controller.get().getClass().getName());
        // receiveResult matches the result to the request through the very intent that was
        // started, which is why the map keeps that intent as its value.
        if (forResult.containsKey(finished.getIntent())) {
            shadowOf(controller.get()).receiveResult(forResult.remove(finished.getIntent()), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
        show();
        return true;
    }

    private void show() throws Exception {
        settle();
        Activity shown = controller.get();
        // Scrollers (the pager's settling, a page's snapping) advance when the window is drawn.
        ReaderTestSupport.frames(shown.getWindow().getDecorView());
        // Settles again for the work that drawing the frames posted.
        settle();
        System.out.println("=== Screen " + (++screen) + ": " + shown.getClass().getName() + (shown.isFinishing() ? " (finished)" : ""));
        List<String> texts = new ArrayList<>();
        collectTexts(shown.getWindow().getDecorView(), texts);
        System.out.println("texts: " + texts);
        if (shown instanceof TwixlReaderAndroidActivity) describeReader((TwixlReaderAndroidActivity) shown);
        // The shadows hold the latest toast and dialog across activities, so only one not printed
        // yet is reported.
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != dialog) {
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
        }
        File png = new File(screens, screen + "-" + shown.getClass().getSimpleName() + ".png");
        screenshot(shown, png);
        System.out.println("screenshot: " + png.getAbsolutePath());
        // Intents for other packages are only printed. The first intent naming this package is
        // followed, and show() returns, because open() shows the new screen itself. Intents still
        // queued stay on this activity until it is shown again.
        ShadowActivity.IntentForResult next = shadowOf(shown).getNextStartedActivityForResult();
        while (next != null) {
            if (next.intent.getComponent() != null && next.intent.getComponent().getPackageName().equals(shown.getPackageName())) {
                // startActivity records a request code of -1, so only intents started for a result
                // are remembered.
                if (next.requestCode >= 0) forResult.put(next.intent, next.intent);
                open(next.intent);
                return;
            }
            System.out.println("started outside the app: " + next.intent + (next.intent.getExtras() != null ? " " + next.intent.getExtras() : ""));
            next = shadowOf(shown).getNextStartedActivityForResult();
        }
    }

    /** tap:x,y  swipe:left|right|up|down  back  click:viewIdName  search:text  rotate  push:message  wait:ms */
    private void perform(String action) throws Exception {
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        // The argument is everything after the first colon, e.g. "100,200" for tap:100,200, or
        // empty when there is no colon.
        String argument = action.contains(":") ? action.substring(action.indexOf(':') + 1) : "";
        if (action.startsWith("tap:")) {
            String[] xy = argument.split(",");
            gesture(root, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0, 0);
        } else if (action.startsWith("swipe:")) {
            // A swipe runs through the centre over half the screen in its direction: left with
            // width 1080 starts at x 810 and ends at 270.
            float w = root.getWidth(), h = root.getHeight();
            float dx = argument.equals("left") ? -w / 2 : argument.equals("right") ? w / 2 : 0;
            float dy = argument.equals("up") ? -h / 2 : argument.equals("down") ? h / 2 : 0;
            gesture(root, w / 2 - dx / 2, h / 2 - dy / 2, dx, dy);
        } else if (action.equals("back")) {
            activity.onBackPressed();
        } else if (action.startsWith("click:")) {
            // The view id is looked up by its resource name in this package when the action runs.
            View view = root.findViewById(activity.getResources().getIdentifier(argument, "id", activity.getPackageName()));
            view.performClick();
        } else if (action.startsWith("search:")) {
            // The query is set but not submitted.
            SearchView search = root.findViewById(activity.getResources().getIdentifier("rlTopbarSearch", "id", activity.getPackageName()));
            search.setQuery(argument, false);
        } else if (action.equals("rotate")) {
            // Swaps between the portrait and landscape sizes of this class's @Config and recreates
            // the activity, as a configuration change does.
            boolean portrait = activity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT;
            RuntimeEnvironment.setQualifiers(portrait ? "w731dp-h411dp-land" : "w411dp-h731dp-port");
            controller.recreate();
        } else if (action.startsWith("push:")) {
            // The message goes out as an ordered broadcast to this package's own receivers in the
            // alert extra; each notification then present is tapped by opening the intent saved in
            // its content intent.
            activity.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(activity.getPackageName()).putExtra("alert", argument), null);
            settle();
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " (tapped)");
                open(shadowOf(notification.contentIntent).getSavedIntent());
            }
        } else if (action.startsWith("wait:")) {
            // Advances the main looper clock by the given milliseconds, without the real sleeps of
            // settle().
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(argument)));
        }
    }

    /** A finger put down at (x, y) and moved by (dx, dy) within 100 ms, then lifted: a tap or a fling. */
    private static void gesture(View root, float x, float y, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A tap sends no move events. A swipe sends ten moves 10 ms apart, each a tenth further:
        // dx -540 gives x offsets -54, -108 … -540, before the lift at 110 ms.
        int steps = dx == 0 && dy == 0 ? 0 : 10;
        for (int step = 1; step <= steps; step++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x + dx * step / 10, y + dy * step / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /**
     * The given folder goes where the started mode looks for it: a publication for the reader's modes (single:
     * bundled assets, by the pom), or for the kiosk a folder of issues, each as {@code <identifier>/publication/}.
     */
    private static void placePublication(Context context, Intent intent) throws Exception {
        String publication = System.getProperty("publication", "");
        // String.valueOf turns a missing appType into "null", so the comparisons below need no
        // null check.
        String appType = String.valueOf(intent.getStringExtra("appType"));
        boolean kiosk = intent.getComponent().getClassName().equals("com.allalin.kiosk.Kiosk");
        // Nothing is copied without -Dpublication, or when the intent has neither an appType nor
        // the Kiosk class.
        if (publication.isEmpty() || (intent.getStringExtra("appType") == null && !kiosk)) return;
        String appPath = intent.getStringExtra("appPath");
        File storage = Environment.getExternalStorageDirectory();
        File target;
        // The Kiosk activity gets the whole folder of issues; preview goes to viewerapp/<appPath>;
        // appType kiosk fills one issue's publication folder; any other appType goes to the app's
        // external files folder.
        if (kiosk) target = new File(storage, "twixl_magazines/" + context.getPackageName());
        else if (appType.equals("preview")) target = new File(storage, "viewerapp/" + appPath);
        else if (appType.equals("kiosk")) target = new File(storage, "twixl_magazines/" + context.getPackageName() + "/" + appPath + "/publication");
        else target = context.getExternalFilesDir(null);
        FileUtils.copyDirectory(new File(publication), target);
        System.out.println("publication placed in " + target);
    }

    /** Runs the main looper and lets background tasks finish. */
    private static void settle() throws InterruptedException {
        // The 15 rounds advance the looper clock by 1.5 s in all and give background threads 750
        // ms of real time to post their results.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private static void describeReader(TwixlReaderAndroidActivity reader) {
        // A book is reported by the pager's page; otherwise the article and page come from the
        // reader's static state.
        if (reader.getHpubBook() != null) {
            System.out.println("reader: book page " + (reader.getPager().getCurrentItem() + 1) + "/" + reader.getHpubBook().getContents().size());
            return;
        }
        int article = ReaderApplication.currentArticle;
        int articles = TwixlReaderAndroidActivity.articles == null ? 0 : TwixlReaderAndroidActivity.articles.size();
        // With no article list, or an index past its end, the line prints "-" and 0 pages instead
        // of failing.
        String name = article < articles ? TwixlReaderAndroidActivity.articles.get(article).getName() : "-";
        int pages = article < articles ? Util.getCorrectPages(TwixlReaderAndroidActivity.articles.get(article)).size() : 0;
        System.out.println("reader: article " + (article + 1) + "/" + articles + " \"" + name + "\", page "
                + (ReaderApplication.getCurrentPagePosition() + 1) + "/" + pages);
    }

    private static void collectTexts(View view, List<String> texts) {
        // Hidden views and everything under them are skipped; texts are collected depth first in
        // child order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out has size 0, so the bitmap falls back to 1080x1920 to still get
        // a picture.
        int width = root.getWidth() > 0 ? root.getWidth() : 1080, height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
