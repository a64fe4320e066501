/*
 * Tests of the person screen that a scan opens, driven by the "lince-preferences"
 * SharedPreferences. Those preferences hold the read history (success and failure counts, read
 * times) and the feedback state. scanned runs a CNH scan through the scanner and returns the
 * intent of the person screen. invited writes a good history afterwards, since the scan itself
 * updates the counters, and builds a screen whose invitation must slide in at 2 s. invites and
 * shown read whether the panel is up, and declined checks and resets the rating choice.
 * Main-looper time is advanced by idle to reach the 2 s delay.
 */
package br.gov.tordetra.lince.viewcontroller;

import static br.gov.tordetra.lince.viewcontroller.ScanTest.string;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityClient;
import android.app.IActivityClientController;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;

import br.gov.tordetra.lince.R;
import br.gov.tordetra.lince.TestDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The person screen that a scan opens: the feedback invitation, its steps, the info menu and Up. */
@RunWith(RobolectricTestRunner.class)
public class PersonDetailActivityTest {
    /**
     * The five values of the template 1 (CNH) scan, checked again as the values handed to the
     * template info screen.
     */
    static final String[] VALUES = {"MARIA", "123", "00701", "AB", "2030-01-01"};
    private SharedPreferences prefs;

    @Before
    public void device() {
        TestDevice.setUpWithBundledData();
        // Mode 0 is MODE_PRIVATE; these are the preferences the screen reads and writes.
        prefs = TestDevice.context.getSharedPreferences("lince-preferences", 0);
    }

    @Test
    public void aGoodHistoryOnlineSlidesTheInvitationIn2sAfterTheScan() throws Exception {
        PersonDetailActivity person = invited().get();
        assertEquals(string(R.string.feedback_title_1), person.feedbackTitle.getText().toString());
        // Showing the invitation adds one to TimesPresentedInvitation.
        assertEquals(1, prefs.getInt("TimesPresentedInvitation", 0));
    }

    /** Online, over 5 reads, over 83% good, the last under 15 s, under 10 s on average; the bar rises with each invitation. */
    @Test
    public void theInvitationNeedsANetworkAndAGoodHistoryAndComesAtGrowingIntervals() throws Exception {
        Intent scanned = scanned();
        // Traced: {5,0} is only 5 reads; {5,1} is 6 reads at 83.3% good, so it is shown; {6,2} is
        // 75%; an average of 10 000 ms and a last read of 15 000 ms are not under the limits.
        // After one invitation 14 successes fall short and 15 suffice.
        int[][] cases = { // successes, failures, times presented, ms a read on average, ms of the last read, shown
            {5, 0, 0, 1000, 1000, 0}, {5, 1, 0, 1000, 1000, 1}, {6, 2, 0, 1000, 1000, 0}, {6, 0, 0, 10_000, 1000, 0},
            {6, 0, 0, 1000, 15_000, 0}, {14, 0, 1, 1000, 1000, 0}, {15, 0, 1, 1000, 1000, 1},
        };
        for (int[] c : cases) {
            // history also sets LastReadTime to the average, so the next line overrides it with
            // this case's last read.
            history(c[0], c[1], c[2], c[3]);
            prefs.edit().putLong("LastReadTime", c[4]).commit();
            assertEquals(c[5] == 1, invites(scanned));
            // The count grows by one only in the cases where the invitation was shown.
            assertEquals(c[2] + c[5], prefs.getInt("TimesPresentedInvitation", 0));
        }
        history(6, 0, 0, 1000);
        // This history would invite (6 good reads, 1000 ms each), so only the missing network
        // keeps the invitation away.
        shadowOf(TestDevice.context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(invites(scanned));
    }

    @Test
    public void yesThenRateOpensTheStorePageOrItsWebPageAndStoresTheChoice() throws Exception {
        PersonDetailActivity person = invited().get();
        // Yes on the first step moves to the rating step, title 3; yes there opens the store.
        person.positiveButton.performClick();
        assertEquals(string(R.string.feedback_title_3), person.feedbackTitle.getText().toString());
        person.positiveButton.performClick();
        assertEquals("market://details?id=br.gov.tordetra.lince", next().getDataString());
        assertTrue(prefs.getBoolean("FeedbackRatingChosen", false));
        assertFalse(prefs.getBoolean("FeedbackShouldShow", true));
        assertFalse(shown(person));

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=br.gov.tordetra.lince"));
        shadowOf(person.getPackageManager()).addResolveInfoForIntent(web, ShadowResolveInfo.newResolveInfo("Navegador", "browser"));
        // With activity checking on, an intent that no activity resolves throws, so the market
        // link fails and the resolvable web page is opened instead.
        shadowOf(TestDevice.context).checkActivities(true); // no store app: starting its intent throws
        person.positiveButton.performClick();
        assertEquals(web.getData(), next().getData());
    }

    @Test
    public void noThenWriteOpensAMailToSupportAndTheInvitationComesNoMore() throws Exception {
        PersonDetailActivity person = invited().get();
        // No on the first step moves to the writing step, title 2, whose yes composes the mail.
        person.negativeButton.performClick();
        assertEquals(string(R.string.feedback_title_2), person.feedbackTitle.getText().toString());
        person.positiveButton.performClick();
        Intent mail = next();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[] {string(R.string.email_address_sac)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(string(R.string.email_subject_feedback), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(string(R.string.email_message_feedback), mail.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(shown(person));
        // A history that would otherwise invite no longer does once the user chose to write.
        history(6, 0, 0, 1000);
        assertFalse(invites(person.getIntent()));
    }

    /** The dismiss button, leaving the screen with the rating open, or "not now" on the rating. */
    @Test
    public void theRatingIsDeclinedByDismissingLeavingOrNotNow() throws Exception {
        ActivityController<PersonDetailActivity> screen = invited();
        PersonDetailActivity person = screen.get();
        // Set to true before each decline so that declined can see the screen turn it to false.
        prefs.edit().putBoolean("FeedbackRatingChosen", true).commit();
        person.findViewById(R.id.feedback_bt_dismiss).performClick();
        assertTrue(declined(person));
        // Yes reaches the rating step; stopping the screen while it is open counts as declining.
        person.positiveButton.performClick();
        screen.pause().stop();
        assertTrue(declined(person));
        screen.restart().resume(); // back on the screen: step 1 again
        // Yes to the rating step, then no, the "not now" choice.
        person.positiveButton.performClick();
        person.negativeButton.performClick();
        assertTrue(declined(person));
    }

    @Test
    public void theInfoMenuOpensTheScannedTemplateAndUpGoesBackToTheScanner() throws Exception {
        PersonDetailActivity person = Robolectric.buildActivity(PersonDetailActivity.class, scanned()).setup().get();
        // The info item starts the template screen with the scanned template's id, 1, and the
        // values read.
        shadowOf(person).clickMenuItem(R.id.menu_info);
        Intent info = next();
        assertEquals(TemplateDetailActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(1L, info.getLongExtra(TemplateDetailActivity.class.getName() + "_TEMPLATE_ID", 0));
        // The cast picks the Object[] overload, so the values are compared element by element.
        assertArrayEquals(VALUES, (Object[]) info.getExtras().get(TemplateDetailActivity.class.getName() + "_QR_CODE_DATA_VALUES"));

        // A one-element array so that the anonymous object's method can hand the intent back.
        Intent[] up = new Intent[1]; // what the system is asked to go up to
        // Calls from the system side go to navigateUpTo on this object. The previous controller is
        // returned and put back in finally, so later tests talk to the usual one.
        IActivityClientController system = ActivityClient.setActivityClientController(ReflectionHelpers.createDelegatingProxy(
                IActivityClientController.class, new Object() {
                    public boolean navigateUpTo(IBinder token, Intent intent, String type, int code, Intent data) {
                        up[0] = intent;
                        return true;
                    }
                }));
        try {
            shadowOf(person).clickMenuItem(android.R.id.home);
        } finally {
            ActivityClient.setActivityClientController(system);
        }
        // Up leads to the scanner screen.
        assertEquals(ScannerActivity.class.getName(), up[0].getComponent().getClassName());
    }

    /** The scan of a CNH: the intent of the person screen that the scanner starts. */
    static Intent scanned() throws Exception {
        // Type 1, template 1, no photo, with the five VALUES.
        TestDevice.scan(TestDevice.qr(1, 1, null, VALUES), new Intent());
        return next();
    }

    /** The next screen started, once the app's threads have started one. */
    static Intent next() {
        Intent[] next = new Intent[1];
        // Each getNextStartedActivity takes the next intent off Robolectric's queue, so the lambda
        // stores the one that ends the wait.
        TestDevice.await(() -> (next[0] = shadowOf(TestDevice.context).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The person screen of a scan after a good history: the invitation slides in after 2 s. */
    private ActivityController<PersonDetailActivity> invited() throws Exception {
        Intent scanned = scanned();
        // Written after the scan, which updates the counters itself; 6 good reads at 1000 ms meet
        // every condition for a first invitation.
        history(6, 0, 0, 1000);
        ActivityController<PersonDetailActivity> screen = Robolectric.buildActivity(PersonDetailActivity.class, scanned).setup();
        // At 1900 ms the panel is still down; 100 ms later, at 2 s, it is up.
        idle(1900);
        assertFalse(shown(screen.get()));
        idle(100);
        assertTrue(shown(screen.get()));
        return screen;
    }

    /** Whether the person screen of the scan shows the invitation 2 s after it opens. */
    private static boolean invites(Intent scanned) {
        PersonDetailActivity person = Robolectric.buildActivity(PersonDetailActivity.class, scanned).setup().get();
        idle(2000);
        return shown(person);
    }

    private void history(int successes, int failures, int timesPresented, long readMillis) {
        // TotalReadTime is successes times readMillis, so the average per good read equals
        // readMillis; 6 reads at 1000 ms give 6000.
        prefs.edit().putInt("SuccessCount", successes).putInt("UnSuccessCount", failures)
                .putLong("LastReadTime", readMillis).putLong("TotalReadTime", successes * readMillis)
                .putInt("TimesPresentedInvitation", timesPresented).commit();
    }

    /** Whether the rating was declined (stored, nothing opened, the panel gone); the choice is set back. */
    private boolean declined(PersonDetailActivity person) {
        // The default of true makes a missing key count as not declined; getNextStartedActivity
        // also takes any intent off the queue.
        boolean declined = !prefs.getBoolean("FeedbackRatingChosen", true) && !shown(person)
                && shadowOf(TestDevice.context).getNextStartedActivity() == null;
        prefs.edit().putBoolean("FeedbackRatingChosen", true).commit();
        return declined;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The panel stands on the screen's bottom edge (collapsed, it hangs below it). */
    private static boolean shown(PersonDetailActivity person) {
        // Zero bottom margin means shown; any other margin means the panel is collapsed below the
        // edge.
        return ((ViewGroup.MarginLayoutParams) person.feedbackPanel.getLayoutParams()).bottomMargin == 0;
    }
}
