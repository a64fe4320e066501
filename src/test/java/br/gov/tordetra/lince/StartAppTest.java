package br.gov.tordetra.lince;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import br.gov.tordetra.lince.viewcontroller.ScannerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Activity top;

    @Before
    public void device() {
        TestDevice.setUp();
    }

    private String start(String args, long seconds, String input) throws Exception {
        StartApp start = new StartApp();
        // Autoflush and UTF-8 match the decoding in start's return, so everything printed before
        // run returns is read back whole.
        start.out = new PrintStream(printed, true, "UTF-8");
        // The activity on top when run returns is kept for assertions such as the ScannerActivity
        // check.
        top = start.run(args, seconds, input);
        return printed.toString("UTF-8");
    }

    @Test
    public void firstRunGoesFromTheLauncherThroughTheTutorialToTheScanner() throws Exception {
        // Empty arguments start the app as the launcher would, with fifteen seconds for the
        // scripted steps separated by semicolons: two swipes and an OK.
        String out = start("", 15, "swipe;swipe;OK");
        assertTrue(out, out.indexOf("== br.gov.tordetra.lince.viewcontroller.SplashActivity")
                < out.indexOf("== br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity"));
        assertTrue(out, out.contains("-> allows android.permission.CAMERA"));
        assertTrue(String.valueOf(top), top instanceof ScannerActivity);
    }

    @Test
    public void startsANamedScreenWithItsExtrasAndSavesIt() throws Exception {
        // The -n name is relative to the app's package, so the header printed in the next check
        // carries the full class name and the title extra.
        String out = start("-n .viewcontroller.WebviewActivity -d https://example.org/ajuda"
                + " --es br.gov.tordetra.lince.viewcontroller.WebviewActivity_webview_title \"Ajuda do app\"", 1, "");
        assertTrue(out, out.contains("== br.gov.tordetra.lince.viewcontroller.WebviewActivity | title: Ajuda do app"));
        assertTrue(new File("target/screens/01-WebviewActivity.png").length() > 0);
    }
}
