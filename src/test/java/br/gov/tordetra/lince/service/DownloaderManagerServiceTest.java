/*
 * Exercises DownloaderManagerService through its LOAD_LOCAL and DOWNLOAD actions and reads each
 * result from the LOAD_COMPLETE local broadcast. listen registers a collecting receiver before
 * each test. run starts the service, idles the main looper until a new broadcast arrives and
 * reduces it to "type/result", such as "local/success". Download tests start LinceServer on the
 * port of the lince_server_base resource with stubs/server or certificatesOnly's data, and the
 * stored results are read back through TemplateManager and CertificateManager.
 */
package br.gov.tordetra.lince.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import app.sync.CertificateManager;
import app.sync.TemplateManager;
import br.gov.tordetra.lince.R;
import br.gov.tordetra.lince.reader.entity.Certificate;
import br.gov.tordetra.lince.reader.entity.Template;
import server.LinceServer;

@RunWith(RobolectricTestRunner.class)
public class DownloaderManagerServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts build up across the several runs of one test; run remembers the size before it
     * starts, so each run reads only its own broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;

    @Before
    public void listen() {
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(DownloaderManagerService.LOAD_COMPLETE));
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Starts the service with this action and returns its LOAD_COMPLETE broadcast as "type/result". */
    private String run(String action) throws InterruptedException {
        // Builds, creates and starts a new service for this action, with flags 0 and start id 1.
        return run(() -> Robolectric.buildService(DownloaderManagerService.class, new Intent(action)).create().startCommand(0, 1));
    }

    private String run(Runnable start) throws InterruptedException {
        int before = broadcasts.size();
        start.run();
        long deadline = System.currentTimeMillis() + 10_000;
        // Stops on the first new broadcast or after 10 seconds; if none arrived,
        // broadcasts.get(before) throws and fails the test.
        while (broadcasts.size() == before && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Only the first broadcast after the start counts; any later one is left for the next run
        // to skip past.
        Intent done = broadcasts.get(before);
        return done.getStringExtra(DownloaderManagerService.LOAD_TYPE) + "/"
                + done.getStringExtra(DownloaderManagerService.LOAD_RESULT);
    }

    private void startServer(Path data) throws Exception {
        server = LinceServer.start(URI.create(context.getString(R.string.lince_server_base)).getPort(), data);
    }

    /** The server's data with its certificates and, as templates, a page that is not JSON. */
    static Path certificatesOnly() throws IOException {
        Path data = Files.createTempDirectory("lince-server");
        Files.copy(Paths.get("stubs/server/certificates.json"), data.resolve("certificates.json"));
        // A page that is not JSON makes the template request fail after the certificates have been
        // fetched.
        Files.writeString(data.resolve("templates.json"), "<html>erro</html>");
        return data;
    }

    private long lastUpdate() {
        return context.getSharedPreferences("lince-preferences", 0).getLong("preference_time_last_update_template", 0);
    }

    @Test
    public void loadLocalSavesTheBundledCertificatesThenTemplates() throws Exception {
        assertEquals("local/success", run(DownloaderManagerService.LOAD_LOCAL));

        Template cnh = TemplateManager.instance.findTemplate(context, 1);
        assertEquals("CNH", cnh.getName());
        // Field counts, labels, hidden and sandbox flags all come from the bundled JSON loaded by
        // LOAD_LOCAL.
        assertEquals(5, cnh.getFields().size());
        assertEquals("Nome", cnh.getFields().get(0).getLabel());
        assertTrue(TemplateManager.instance.findTemplate(context, 4).getFields().get(2).getHidden());
        assertTrue(TemplateManager.instance.findTemplate(context, 32769).getSandbox());
        List<Certificate> certificates =
                CertificateManager.instance.getCertificatesByGroup(context, cnh.getCertificateGroup().getId());
        assertEquals(1, certificates.size());
        assertNotNull(certificates.get(0).getPublicKey());
        assertTrue(certificates.get(0).getValid().getFrom().before(certificates.get(0).getValid().getUntil()));
    }

    @Test
    public void malformedBundledJsonBroadcastsALocalError() throws Exception {
        // The service is only created, not started; it is passed as both the first and the third
        // argument, and the error broadcast that run picks up comes back through it.
        DownloaderManagerService service = Robolectric.buildService(DownloaderManagerService.class).create().get();
        // "[{" is cut-off JSON, so parsing fails for certificates and for templates alike.
        assertEquals("local/error", run(() -> CertificateManager.instance.saveFromJson(service, "[{", service)));
        assertEquals("local/error", run(() -> TemplateManager.instance.saveFromJson(service, "[{", service)));
    }

    @Test
    public void downloadFetchesAndSavesTheServersData() throws Exception {
        startServer(Paths.get("stubs/server"));

        assertEquals("download/success", run(DownloaderManagerService.DOWNLOAD));
        assertEquals("Placa Veicular", TemplateManager.instance.findTemplate(context, 4).getName());
        assertEquals(1, CertificateManager.instance.getCertificatesByGroup(context, "emissor-teste").size());
        assertTrue(lastUpdate() > 0);
    }

    @Test
    public void failedDownloadBroadcastsErrorAndKeepsTheStoredData() throws Exception {
        // Stores the bundled data first, so the checks at the end show that the failed downloads
        // leave it in place.
        run(DownloaderManagerService.LOAD_LOCAL);

        // no server: the certificate request fails
        assertEquals("download/error", run(DownloaderManagerService.DOWNLOAD));
        // The failed certificate request leaves the template update time at its default of 0.
        assertEquals(0, lastUpdate());

        // certificates served, templates not JSON: the template request fails
        startServer(certificatesOnly());
        assertEquals("download/error", run(DownloaderManagerService.DOWNLOAD));
        assertEquals(0, lastUpdate()); // the certificates' time is their own

        // After both failed downloads, template 1 still has its five bundled fields and the
        // certificate group still holds one certificate.
        assertEquals(5, TemplateManager.instance.findTemplate(context, 1).getFields().size());
        assertEquals(1, CertificateManager.instance.getCertificatesByGroup(context, "emissor-teste").size());
    }
}
