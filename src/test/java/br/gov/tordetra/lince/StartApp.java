package br.gov.tordetra.lince;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's start command (README): under Robolectric it starts the manifest's LAUNCHER activity, or the one that
 * {@code -Dstart="..."} names in am start's form (-n, -a, -d, --es, --ei, --el, --ez; --ei takes @type/name too), runs the main looper for
 * {@code -Dstart.seconds} (default 20) so that the screens it opens follow, and for each screen that comes up prints
 * the activity, its title and its visible texts and saves a PNG of it in target/screens. Intents that leave the app
 * are printed, not followed. Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /** Where the screens are printed. */
    public PrintStream out = System.out;
    private final File pngDir = new File("target/screens");
    private int shown;
    private Object lastShown;

    @Test
    public void start() throws Exception {
        run(System.getProperty("start", ""), Long.getLong("start.seconds", 20));
    }

    /** Starts what the am-start-like arguments name, follows the app for the given seconds and returns the top screen. */
    public Activity run(String args, long seconds) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        pngDir.mkdirs();
        launch(args.trim().isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()) : parse(args));
        for (long ms = 0; ms < seconds * 1000; ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10); // lets the app's own threads (network, decoder, workers) run
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) launch(next);
            while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
                screens.pop().pause().stop().destroy();
                if (!screens.isEmpty()) screens.peek().restart().resume();
            }
            report();
        }
        return screens.isEmpty() ? null : screens.peek().get();
    }

    private void launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null) component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            out.println("-> leaves the app: " + intent.toUri(0));
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            if (!screens.isEmpty()) screens.peek().pause().stop();
            screens.push(Robolectric.buildActivity(type, intent.setComponent(component)).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints and saves the top screen, or the dialog over it, when either is new. */
    private void report() throws Exception {
        if (screens.isEmpty()) return;
        Activity activity = screens.peek().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Object top = dialog != null && dialog.isShowing() ? dialog : activity;
        if (top == lastShown) return;
        lastShown = top;
        View decor = activity.getWindow().getDecorView();
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        out.println("== " + activity.getClass().getName() + (top == dialog ? " + dialog" : "") + " | title: " + title);
        List<String> texts = new ArrayList<>();
        collect(decor, texts);
        if (top == dialog) collect(dialog.getWindow().getDecorView(), texts);
        for (String text : texts) out.println("   " + text);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (top == dialog) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        File png = new File(pngDir, String.format("%02d-%s.png", ++shown, activity.getClass().getSimpleName()));
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.println("   png: " + png);
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** A number, or a resource named as @type/name (e.g. @array/first_time_tutorial_titles). */
    private static int intValue(String value, String pkg) {
        return value.startsWith("@")
                ? RuntimeEnvironment.getApplication().getResources().getIdentifier(value.substring(1), null, pkg)
                : Integer.parseInt(value);
    }

    /** am start's arguments: -n component, -a action, -d data, --es/--ei/--el/--ez key value ("quoted" values allowed). */
    static Intent parse(String args) {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(args);
        while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2));
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent();
        for (int i = 0; i < words.size(); i++) {
            String w = words.get(i);
            switch (w) {
                case "-n":
                    String name = words.get(++i).replaceFirst("^" + Pattern.quote(pkg) + "/", "");
                    intent.setComponent(new ComponentName(pkg, name.startsWith(".") ? pkg + name : name));
                    break;
                case "-a": intent.setAction(words.get(++i)); break;
                case "-d": intent.setData(Uri.parse(words.get(++i))); break;
                case "--es": intent.putExtra(words.get(++i), words.get(++i)); break;
                case "--ei": intent.putExtra(words.get(++i), intValue(words.get(++i), pkg)); break;
                case "--el": intent.putExtra(words.get(++i), Long.parseLong(words.get(++i))); break;
                case "--ez": intent.putExtra(words.get(++i), Boolean.parseBoolean(words.get(++i))); break;
                default: throw new IllegalArgumentException("unknown argument: " + w);
            }
        }
        return intent;
    }
}
