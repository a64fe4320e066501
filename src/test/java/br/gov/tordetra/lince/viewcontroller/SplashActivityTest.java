/*
 * Checks SplashActivity on a later run of the app. Setup marks the first launch done in
 * "lince-preferences", and each test sets the other flags before building the splash screen. The
 * test then reads which service and which activity the splash started from the context's shadow.
 */
package br.gov.tordetra.lince.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import br.gov.tordetra.lince.TestDevice;
import br.gov.tordetra.lince.service.DownloaderManagerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Later runs of the app (the first one: StartAppTest). */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private SharedPreferences prefs;

    @Before
    public void laterRun() {
        TestDevice.setUp();
        prefs = TestDevice.context.getSharedPreferences("lince-preferences", 0);
        // `commit` writes synchronously, so the flag is stored before any splash screen reads it.
        prefs.edit().putBoolean("IsFirstTimeLaunch", false).commit();
    }

    private static String nextActivity() {
        return shadowOf(TestDevice.context).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void laterRunsStartTheDownloadAndOpenTheScannerAfterTheDelay() {
        // With the name change already seen, the splash goes to the scanner instead of the
        // tutorial.
        prefs.edit().putBoolean("IsFirstTimeNameChange", false).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(DownloaderManagerService.DOWNLOAD, shadowOf(TestDevice.context).getNextStartedService().getAction());
        // After 1700 ms nothing has started, but after another 100 ms the scanner has, so the
        // delay is more than 1700 ms and at most 1800 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        assertNull(shadowOf(TestDevice.context).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ScannerActivity.class.getName(), nextActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void theTutorialOpensAgainWhileTheNameChangeIsNewAndUpdatesOffSkipTheDownload() {
        // The update flag is off and IsFirstTimeNameChange is left unset here, so the tutorial
        // must open with no download started.
        prefs.edit().putBoolean("preference_update_template", false).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertNull(shadowOf(TestDevice.context).getNextStartedService());
        assertEquals(TutorialPagerActivity.class.getName(), nextActivity());
        // The flag reads false even though the default passed is true, so the splash wrote it.
        assertFalse(prefs.getBoolean("IsFirstTimeNameChange", true));
    }
}
