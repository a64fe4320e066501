package br.gov.tordetra.lince;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.startup.InitializationProvider;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.Set;
import java.util.function.Predicate;

import browser.TabServiceStandIn;

import server.LinceServer;

/**
 * The app's start command (README): under Robolectric it starts the manifest's LAUNCHER activity, or the one that
 * {@code -Dstart="..."} names in am start's form (-n, -a, -d, --es, --ei, --el, --ez; --ei takes @type/name too), runs the main looper for
 * {@code -Dstart.seconds} (default 20) so that the screens it opens follow, does what {@code -Dstart.input} says the user
 * does (see act), and for each screen that comes up prints
 * the activity, its title and its visible texts and saves a PNG of it in target/screens. Intents that leave the app
 * are printed, not followed; the app's started services run; the user allows the permissions that the app asks for. The camera stand-in (stubs/camera)
 * shows the QR image that {@code -Dlince.camera.image} names. With --caller package, the screen is started for a result by
 * an activity of that package, and what it returns when it finishes is printed.
 * Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /** Where the screens are printed. */
    public PrintStream out = System.out;
    private final File pngDir = new File("target/screens");
    private int shown;
    private final Set<Object> asked = new HashSet<>();
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private Object lastShown;
    private String caller;

    @Test
    public void start() throws Exception {
        run(System.getProperty("start", ""), Long.getLong("start.seconds", 20), System.getProperty("start.input", ""));
    }

    /**
     * Starts what the am-start-like arguments name, follows the app for the given seconds, doing the user's input
     * (';'-separated) as it goes, and returns the top screen.
     */
    public Activity run(String args, long seconds, String input) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        pngDir.mkdirs();
        HttpServer server = device(app);
        try {
            return follow(args, seconds, input, app);
        } finally {
            if (server != null) server.stop(0);
        }
    }

    private Activity follow(String args, long seconds, String input, Application app) throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch(args.trim().isEmpty() ? launcher : parse(args));
        Deque<String> actions = new ArrayDeque<>();
        for (String action : input.split(";")) if (!action.trim().isEmpty()) actions.add(action.trim());
        long quiet = 0;
        for (long ms = 0; ms < seconds * 1000; ms += 100) {
            if (++quiet > 10 && !actions.isEmpty() && !screens.isEmpty() && act(actions.peek(), launcher)) {
                out.println("-> " + actions.pop());
                quiet = 0;
                lastShown = null; // what the action changed is shown again
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10); // lets the app's own threads (network, decoder, workers) run
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) startService(next);
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) launch(next);
            if (!screens.isEmpty()) allowPermissions(screens.peek().get());
            while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
                ShadowActivity done = shadowOf(screens.peek().get());
                Intent result = done.getResultIntent();
                if (screens.peek().get().getCallingActivity() != null) out.println("-> returns " + done.getResultCode() + " " + (result == null ? "" : result.getExtras()));
                screens.pop().pause().stop().destroy();
                if (!screens.isEmpty()) screens.peek().restart().resume();
            }
            report();
        }
        return screens.isEmpty() ? null : screens.peek().get();
    }

    /**
     * What a phone does before and around the app: the libraries' startup providers (WorkManager, ML Kit), media
     * playback for the scanner's beep, the camera's flash, a browser's custom tabs service (stubs/browser), a validated
     * network (the app's background downloads wait for one), and the app's server, whose stand-in (stubs/server)
     * listens where lince_server_base points.
     */
    private static HttpServer device(Application app) {
        try {
            WorkManager.getInstance(app);
        } catch (IllegalStateException notYet) {
            Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true); // the camera's torch
        TabServiceStandIn.install(app, true);
        TestDevice.mlKit(app);
        TestDevice.network(app);
        try {
            return LinceServer.start(Uri.parse(app.getString(R.string.lince_server_base)).getPort(), Paths.get("stubs/server"));
        } catch (IOException alreadyRunning) {
            return null; // a server is there already
        }
    }

    /** The user allows the permissions that the screen asks for, as on the phone's prompt. */
    private void allowPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || !asked.add(request)) return;
        out.println("-> allows " + String.join(", ", request.requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    /** Runs a started service of the app as the system does: one instance per service, a command per start. */
    private void startService(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) return; // a bind to the browser's tab service, which Robolectric connects
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        services.computeIfAbsent(type, t -> Robolectric.buildService(t, intent).create()).withIntent(intent).startCommand(0, ++startId);
    }

    private void launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null) component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) return; // the prompt: allowPermissions
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            out.println("-> leaves the app: " + intent.toUri(0));
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            if (!screens.isEmpty()) screens.peek().pause().stop();
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent.setComponent(component));
            if (caller != null) shadowOf(screen.get()).setCallingActivity(new ComponentName(caller, caller + ".Main"));
            caller = null; // only the first screen is started for a result
            screens.push(screen.setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Does one action of the user, if the top screen allows it now: "swipe" turns the page of a pager, "back" presses
     * Back, "launch" taps the app's icon again, any other word taps the visible view (or the row that holds it, a list's
     * row as the list does) or visible menu item (app bar overflow included) of that text.
     */
    private boolean act(String action, Intent launcher) {
        Activity activity = screens.peek().get();
        Dialog dialog = dialogOver(activity);
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        switch (action) {
            case "swipe":
                ViewPager pager = find(root, v -> v instanceof ViewPager);
                if (pager == null) return false;
                pager.setCurrentItem(pager.getCurrentItem() + 1, false);
                return true;
            case "back":
                if (root != activity.getWindow().getDecorView()) dialog.cancel(); else activity.onBackPressed();
                return true;
            case "launch":
                launch(new Intent(launcher));
                return true;
            default:
                View view = find(root, v -> v instanceof TextView && action.contentEquals(((TextView) v).getText()));
                // the tap goes to the row that holds the text, as in a list
                while (view != null && !view.isClickable() && view.getParent() instanceof View
                        && !(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
                if (view != null && !view.isClickable() && view.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    return list.performItemClick(view, position, list.getItemIdAtPosition(position));
                }
                if (view != null) return view.performClick();
                Toolbar toolbar = find(root, v -> v instanceof Toolbar); // an app bar's menu, overflow included
                Menu menu = toolbar != null ? toolbar.getMenu() : shadowOf(activity).getOptionsMenu();
                for (int i = 0; menu != null && i < menu.size(); i++) {
                    if (menu.getItem(i).isVisible() && action.contentEquals(menu.getItem(i).getTitle())) return activity.onOptionsItemSelected(menu.getItem(i));
                }
                return false;
        }
    }

    /** The first visible view under root that the test accepts. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Predicate<View> test) {
        if (!root.isShown() || !root.getGlobalVisibleRect(new Rect())) return null;
        if (test.test(root)) return (T) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    /** The latest dialog, if it belongs to this screen (one of a screen beneath stays there). */
    private static Dialog dialogOver(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context context = dialog == null ? null : dialog.getContext();
        while (context instanceof ContextWrapper && context != activity) context = ((ContextWrapper) context).getBaseContext();
        return context == activity ? dialog : null;
    }

    /** Prints and saves the top screen, or the dialog over it, when either is new. */
    private void report() throws Exception {
        if (screens.isEmpty()) return;
        Activity activity = screens.peek().get();
        Dialog dialog = dialogOver(activity);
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

    /**
     * am start's arguments: -n component, -a action, -d data, --es/--ei/--el/--ez key value ("quoted" values allowed), and
     * --caller package: the screen is started for a result by an activity of that package.
     */
    Intent parse(String args) {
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
                case "--caller": caller = words.get(++i); break;
                default: throw new IllegalArgumentException("unknown argument: " + w);
            }
        }
        return intent;
    }
}
