/*
 * Drives the settings screens on a Robolectric device set up with bundled data. Each test opens
 * the scanner, clicks its settings menu item and opens the SettingsActivity intent that the click
 * started, then taps preferences by title and checks what results: started intents, scheduled work
 * or a snackbar message. `openSettings` and `openDocuments` build the screens, `item` and `find`
 * look a preference up by title through nested groups, and `tap` clicks one and returns the
 * activity intent it started. `updateNow` runs the downloader service by hand. Every controller
 * opened is recorded in `screens`, and `leave` closes them newest first and stops the local server
 * if a test started one.
 */
package br.gov.tordetra.lince.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import barcode.ZXingScanner;

import br.gov.tordetra.lince.R;
import br.gov.tordetra.lince.TestDevice;
import br.gov.tordetra.lince.scanner.MLKitScannerManager;
import br.gov.tordetra.lince.service.DownloaderManagerService;

import browser.TabServiceStandIn;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import server.LinceServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The application shadow queues every activity and service the screens start, and each getNext
     * call removes one from that queue, so the order of calls in a test matters.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept apart from `screens` so the advanced scanner test can restart this same scanner after
     * the settings screen finishes.
     */
    private ActivityController<ScannerActivity> scanner;
    /**
     * Holds the controllers in the order they were opened, so that `leave` can close them in
     * reverse.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Stays null unless a test starts the local server, which is why `leave` checks it before
     * stopping.
     */
    private HttpServer server;

    @Before
    public void device() {
        TestDevice.setUpWithBundledData();
        // The grant is made before any screen is built, because every test that opens settings
        // first sets up ScannerActivity.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA); // allowed on the first run
    }

    @After
    public void leave() {
        // the screens' receivers go with them (LocalBroadcastManager outlives a test)
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).close();
        // The argument 0 stops the server without waiting for open exchanges to finish.
        if (server != null) server.stop(0);
    }

    /**
     * `setup` takes the activity through create, start and resume, and the controller is recorded
     * so that `leave` can close it.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private String t(int id) {
        return app.getString(id);
    }

    /** The scanner's settings item. */
    private SettingsActivity openSettings() {
        // The controller is stored both in `scanner` and in `screens`, so the scanner is closed at
        // teardown like any other screen.
        screens.add(scanner = Robolectric.buildActivity(ScannerActivity.class).setup());
        // The click only queues the settings intent on the application shadow, and the last line
        // of this method takes it back off.
        shadowOf(scanner.get()).clickMenuItem(R.id.menu_settings);
        // Pausing and stopping the scanner copies what happens when settings covers it, and the
        // advanced scanner test later restarts it from this stopped state.
        scanner.pause().stop();
        return open(SettingsActivity.class, shadowOf(app).getNextStartedActivity());
    }

    private SettingsActivity openDocuments() {
        // The documents screen is a second SettingsActivity, started by the documents item of the
        // main screen.
        return open(SettingsActivity.class, tap(openSettings(), t(R.string.preference_documents)));
    }

    /**
     * Searches depth first in preference order and tests each item's own title before descending
     * into it as a group. It returns null when no title matches, and callers use the result
     * directly.
     */
    private static Preference find(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference item = group.getPreference(i);
            if (title.contentEquals(item.getTitle())) return item;
            if (item instanceof PreferenceGroup && (item = find((PreferenceGroup) item, title)) != null) return item;
        }
        return null;
    }

    private static Preference item(SettingsActivity settings, String title) {
        // Both the main screen and the documents screen hold their preferences in the fragment
        // registered under this tag.
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("MainSettingsFragmentTag");
        return find(screen.getPreferenceScreen(), title);
    }

    /** Taps the item of that title and returns the activity that it started. */
    private Intent tap(SettingsActivity settings, String title) {
        item(settings, title).performClick();
        // Idling runs the work posted by the click before the started intent is read. The result
        // is null when the click started no activity, as it is for a switch.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static String snackbar(View view) {
        // Walks the view tree depth first and returns the text of the first Material snackbar text
        // view it finds, or null when none is attached.
        if (view.getId() == com.google.android.material.R.id.snackbar_text) return ((TextView) view).getText().toString();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = snackbar(((ViewGroup) view).getChildAt(i));
            if (text != null) return text;
        }
        return null;
    }

    /** Taps "update templates now", runs the service that it starts and returns the message shown. */
    private String updateNow(SettingsActivity documents) {
        // The tap starts a service rather than an activity, so the intent that `tap` returns is
        // ignored here.
        tap(documents, t(R.string.preference_update_templates_now));
        Intent started;
        // Drains the started-services queue until the DOWNLOAD intent comes up. If none is queued,
        // `started` becomes null and the next check fails.
        do started = shadowOf(app).getNextStartedService();
        while (!DownloaderManagerService.DOWNLOAD.equals(started.getAction())); // the tab service's binds come first
        assertEquals(DownloaderManagerService.class.getName(), started.getComponent().getClassName());
        // The service is created and given its start command by hand, with flags 0 and start id 1.
        Robolectric.buildService(DownloaderManagerService.class, started).create().startCommand(0, 1);
        // The download ends asynchronously, so the test waits until a snackbar is attached before
        // reading its text.
        TestDevice.await(() -> snackbar(documents.getWindow().getDecorView()) != null);
        return snackbar(documents.getWindow().getDecorView());
    }

    private static List<String> listed(SettingsActivity documents) {
        // Each child of the compatible-formats group carries the template id as a long extra on
        // its intent, with 0 when the extra is missing. An entry is built as "title/id", for
        // example "CNH/1".
        PreferenceGroup list = (PreferenceGroup) item(documents, documents.getString(R.string.compatible_formats));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getPreferenceCount(); i++) {
            Preference item = list.getPreference(i);
            titles.add(item.getTitle() + "/" + item.getIntent().getLongExtra("br.gov.tordetra.lince.viewcontroller.TemplateDetailActivity_TEMPLATE_ID", 0));
        }
        return titles;
    }

    @Test
    public void mainScreenShowsTheInstalledVersionWhichOpensTheAboutScreen() {
        SettingsActivity settings = openSettings();
        assertEquals(t(R.string.label_settings_condensed), settings.getSupportActionBar().getTitle());
        // The version item's summary is the installed version name, and the about screen shows the
        // same name with a prefix.
        assertEquals("2.3.6", item(settings, t(R.string.preference_app_version)).getSummary());

        Intent about = tap(settings, t(R.string.preference_app_version));
        AboutActivity screen = open(AboutActivity.class, about);
        assertEquals("Versão 2.3.6", ((TextView) screen.findViewById(R.id.txt_about_version)).getText().toString());
    }

    @Test
    public void helpItemsOpenTheMailWithTheDeviceAndTheTutorialsWithAToolbar() {
        SettingsActivity settings = openSettings();
        Intent mail = tap(settings, t(R.string.report_issue));
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(t(R.string.email_address_sac), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail body must contain a device line built from Build fields: manufacturer and
        // model, then the Android release and the API level.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(Build.MANUFACTURER + " " + Build.MODEL + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"));

        int[] pages = {R.array.first_time_tutorial_titles, R.array.scanning_tips_titles};
        String[] items = {t(R.string.preference_about), t(R.string.preference_reading_tips)};
        Intent intent = null;
        // After the loop, `intent` holds the reading-tips tutorial, whose PendingIntent is checked
        // below.
        for (int i = 0; i < 2; i++) {
            intent = tap(settings, items[i]);
            TutorialPagerActivity tutorial = open(TutorialPagerActivity.class, intent);
            assertEquals(View.VISIBLE, tutorial.findViewById(R.id.toolbar).getVisibility());
            assertEquals(app.getResources().getStringArray(pages[i]).length, ((TabLayout) tutorial.findViewById(R.id.tutorial_tab_dots)).getTabCount());
        }
        // The tips tutorial carries a PendingIntent, and its saved intent must have the same body
        // as the report mail.
        PendingIntent problem = intent.getParcelableExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.extra_intent");
        Intent tipsMail = shadowOf(problem).getSavedIntent();
        assertEquals(Intent.ACTION_SENDTO, tipsMail.getAction());
        assertEquals(mail.getStringExtra(Intent.EXTRA_TEXT), tipsMail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void termsOpenThePrefetchedPrivacyPolicyInTheDeviceLanguageAndRateOpensTheStore() {
        // The expected page adds the default locale's language as the lang query, for example
        // "?lang=pt" for Portuguese.
        String page = t(R.string.privacy_policy_url) + "?lang=" + Locale.getDefault().getLanguage();
        SettingsActivity settings = openSettings();
        Intent tab = tap(settings, t(R.string.about_terms_policy));
        assertEquals(page, tab.getDataString());
        // The session extra shows that the page opened as a custom tab, and the `prefetched` field
        // shows that the same URL was handed to the tab service before the tap.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        assertEquals(page, String.valueOf(TabServiceStandIn.prefetched));

        // While a store app can take the intent, rating opens the market scheme link.
        assertEquals("market://details?id=br.gov.tordetra.lince", tap(settings, t(R.string.preference_user_rating)).getDataString());
    }

    @Test
    public void withoutTabServiceOrStoreTheirWebPagesOpenInTheBrowser() {
        TabServiceStandIn.install(app, false);
        ComponentName browser = new ComponentName("com.android.chrome", "Main");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // A browser activity is registered that accepts VIEW intents with the http or https
        // scheme.
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, web);
        // With checking on, starting an intent that no activity resolves throws, so rating must
        // fall back to the web address that the browser accepts.
        shadowOf(app).checkActivities(true);
        SettingsActivity settings = openSettings();

        Intent view = tap(settings, t(R.string.about_terms_policy));
        assertEquals(t(R.string.privacy_policy_url) + "?lang=" + Locale.getDefault().getLanguage(), view.getDataString());
        // Without the session extra, the policy is sent as a plain VIEW intent.
        assertFalse(view.hasExtra("android.support.customtabs.extra.SESSION"));
        assertEquals("http://play.google.com/store/apps/details?id=br.gov.tordetra.lince", tap(settings, t(R.string.preference_user_rating)).getDataString());
    }

    private Set<WorkInfo.State> jobs(String tag) throws Exception {
        // Blocks on the future from WorkManager and collapses the work infos for the tag into a
        // set of states.
        return WorkManager.getInstance(app).getWorkInfosByTag(tag).get().stream().map(WorkInfo::getState).collect(Collectors.toSet());
    }

    @Test
    public void updateSwitchSchedulesAndCancelsBothDownloads() throws Exception {
        // With no active network, the scheduled work cannot meet its network condition and stays
        // ENQUEUED instead of running.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null); // offline: they wait
        SettingsActivity settings = openSettings();
        String title = t(R.string.preference_update_template);
        // The switch starts on, so the first tap turns it off and the second turns it back on and
        // schedules both jobs.
        tap(settings, title);
        tap(settings, title);
        assertTrue(jobs("certificate-download-work").contains(WorkInfo.State.ENQUEUED));
        assertTrue(jobs("template-download-work").contains(WorkInfo.State.ENQUEUED));

        // The third tap turns the switch off again and cancels both jobs.
        tap(settings, title);
        assertFalse(jobs("certificate-download-work").contains(WorkInfo.State.ENQUEUED));
        assertFalse(jobs("template-download-work").contains(WorkInfo.State.ENQUEUED));
        // Cancelled work keeps its record, now in the CANCELLED state.
        assertTrue(jobs("template-download-work").contains(WorkInfo.State.CANCELLED));
    }

    @Test
    public void advancedScannerSwitchRecreatesTheScannerWithTheAdvancedScanner() {
        SettingsActivity settings = openSettings();
        ScannerActivity before = scanner.get();
        // ZXingScanner is the default before the switch is turned on.
        assertTrue(before.scannerManager instanceof ZXingScanner);
        tap(settings, t(R.string.preference_advanced_scanner));
        // Settings is finished before the scanner returns, and idling runs the recreation that the
        // scanner posts, so a new scanner instance must replace `before`.
        settings.finish();
        scanner.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, scanner.get());
        assertTrue(scanner.get().scannerManager instanceof MLKitScannerManager);
    }

    @Test
    public void documentsListTheNonSandboxTemplatesWhichOpenTheirDetailAndHireOpensAMail() {
        SettingsActivity documents = openDocuments();
        assertEquals(t(R.string.compatible_formats), documents.getSupportActionBar().getTitle());
        // Expects the templates in this order with their ids, which proves sandbox templates are
        // left out.
        assertEquals(List.of("DNI/2", "CNH/1", "CRLV Digital/3", "Placa Veicular/4"), listed(documents));

        // Tapping a template's title opens its detail screen.
        TemplateDetailActivity detail = open(TemplateDetailActivity.class, tap(documents, "CNH"));
        assertEquals("CNH", ((TextView) detail.findViewById(R.id.document_name)).getText().toString());
        Intent hire = tap(documents, t(R.string.preference_hire));
        assertEquals(Intent.ACTION_SENDTO, hire.getAction());
        assertEquals(t(R.string.email_subject_hire), hire.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void updateNowDownloadsAndListsTheLatestTemplateOfEachNameAndOwner() throws Exception {
        // Builds the server's data in a temporary directory: the stub certificates, and the stub
        // templates plus a copy of the first one with id 6 and a later start of validity. The
        // expected list shows id 6 replacing CNH's id 1 as the latest template of that name and
        // owner.
        Path data = Files.createTempDirectory("lince-server");
        Files.copy(Paths.get("stubs/server/certificates.json"), data.resolve("certificates.json"));
        JsonArray templates = JsonParser.parseString(Files.readString(Paths.get("stubs/server/templates.json"))).getAsJsonArray();
        JsonObject newCnh = templates.get(0).getAsJsonObject().deepCopy();
        newCnh.addProperty("id", 6);
        newCnh.getAsJsonObject("valid").addProperty("from", "2024-01-01T00:00:00Z");
        templates.add(newCnh);
        Files.writeString(data.resolve("templates.json"), templates.toString());
        // Waiting on the result guarantees the first run's work is cancelled before the screens
        // open.
        WorkManager.getInstance(app).cancelAllWork().getResult().get(); // the first run's background jobs stay out
        SettingsActivity documents = openDocuments();
        // The server listens on the port of the app's base server address, so the download reaches
        // it.
        server = LinceServer.start(URI.create(t(R.string.lince_server_base)).getPort(), data);
        Preference now = item(documents, t(R.string.preference_update_templates_now));
        // `String.valueOf` turns a null summary into text, so the comparison at the end still
        // works.
        String never = String.valueOf(now.getSummary());

        assertEquals(t(R.string.downloading_templates_finished), updateNow(documents));
        assertEquals(List.of("DNI/2", "CNH/6", "CRLV Digital/3", "Placa Veicular/4"), listed(documents));
        // A successful download changes the "updated since" summary.
        assertFalse(never.equals(String.valueOf(now.getSummary())));
    }

    @Test
    public void updateNowWithTheServerDownShowsTheError() {
        SettingsActivity documents = openDocuments();
        // No server is started here, so the download fails and the summary still says it was never
        // updated, in lower case.
        assertEquals(t(R.string.downloading_templates_error), updateNow(documents));
        assertEquals(app.getString(R.string.updated_since, t(R.string.never_updated).toLowerCase(Locale.getDefault())),
                item(documents, t(R.string.preference_update_templates_now)).getSummary());
    }
}
