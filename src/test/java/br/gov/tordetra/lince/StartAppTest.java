package br.gov.tordetra.lince;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private String start(String args) throws Exception {
        StartApp start = new StartApp();
        start.out = new PrintStream(printed, true, "UTF-8");
        start.run(args, 1, "");
        return printed.toString("UTF-8");
    }

    @Test
    public void startsANamedScreenWithItsExtrasAndSavesIt() throws Exception {
        String out = start("-n .viewcontroller.WebviewActivity -d https://example.org/ajuda"
                + " --es br.gov.tordetra.lince.viewcontroller.WebviewActivity_webview_title \"Ajuda do app\"");
        assertTrue(out, out.contains("== br.gov.tordetra.lince.viewcontroller.WebviewActivity | title: Ajuda do app"));
        assertTrue(new File("target/screens/01-WebviewActivity.png").length() > 0);
    }
}
