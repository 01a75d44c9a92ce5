package com.allalin.androidreader;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android starts it (see README, "Start"). Not part of the test suite:
 * run it with {@code mvn test -Dtest=AppRunner [-Dactivity=...] [-Dextras=k=v,...] [-Dpublication=DIR]}.
 * It follows each activity the app starts, prints what each screen shows and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-port", shadows = AssetListShadow.class)
public class AppRunner {

    @Test
    public void start() throws Exception {
        if (System.getProperty("log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        String activity = System.getProperty("activity", "");
        Intent intent;
        if (activity.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            intent = new Intent(Intent.ACTION_MAIN).setClassName(context, activity.startsWith(".") ? context.getPackageName() + activity : activity);
        }
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (!pair.contains("=")) continue;
            String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
            if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
            else intent.putExtra(key, value);
        }
        placePublication(context, intent);

        File screens = new File(System.getProperty("project.basedir", "."), "target/screens");
        screens.mkdirs();
        for (int screen = 1; intent != null && screen <= 6; screen++) {
            ComponentName component = intent.getComponent();
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            Activity shown = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            System.out.println("=== Screen " + screen + ": " + type.getName() + (shown.isFinishing() ? " (finished)" : ""));
            List<String> texts = new ArrayList<>();
            collectTexts(shown.getWindow().getDecorView(), texts);
            System.out.println("texts: " + texts);
            if (shown instanceof TwixlReaderAndroidActivity) describeReader();
            if (System.getProperty("tree") != null) dump(shown.getWindow().getDecorView(), "");
            File png = new File(screens, screen + "-" + type.getSimpleName() + ".png");
            screenshot(shown, png);
            System.out.println("screenshot: " + png.getAbsolutePath());
            intent = shadowOf(shown).getNextStartedActivity();
        }
    }

    /** The given publication folder goes where the started mode looks for it (single: bundled assets, by the pom). */
    private static void placePublication(Context context, Intent intent) throws Exception {
        String publication = System.getProperty("publication", "");
        String appType = intent.getStringExtra("appType");
        if (publication.isEmpty() || appType == null) return;
        String appPath = intent.getStringExtra("appPath");
        File storage = Environment.getExternalStorageDirectory();
        File target;
        if (appType.equals("preview")) target = new File(storage, "viewerapp/" + appPath);
        else if (appType.equals("kiosk")) target = new File(storage, "twixl_magazines/" + context.getPackageName() + "/" + appPath + "/publication");
        else if (appType.equals("library")) target = new File(storage, appPath);
        else target = context.getExternalFilesDir(null);
        FileUtils.copyDirectory(new File(publication), target);
        System.out.println("publication placed in " + target);
    }

    /** Runs the main looper and lets background tasks finish, until nothing changes for a while. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private static void describeReader() {
        int article = ReaderApplication.currentArticle;
        int articles = TwixlReaderAndroidActivity.articles == null ? 0 : TwixlReaderAndroidActivity.articles.size();
        String name = article < articles ? TwixlReaderAndroidActivity.articles.get(article).getName() : "-";
        int pages = article < articles ? Util.getCorrectPages(TwixlReaderAndroidActivity.articles.get(article)).size() : 0;
        System.out.println("reader: article " + (article + 1) + "/" + articles + " \"" + name + "\", page "
                + (ReaderApplication.getCurrentPagePosition() + 1) + "/" + pages);
    }

    private static void dump(View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility() + " tag=" + v.getTag()
                + (v instanceof android.widget.ImageView ? " drawable=" + ((android.widget.ImageView) v).getDrawable() + " bg=" + v.getBackground() : "") + " scrollY=" + v.getScrollY());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 1080, height = root.getHeight() > 0 ? root.getHeight() : 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
