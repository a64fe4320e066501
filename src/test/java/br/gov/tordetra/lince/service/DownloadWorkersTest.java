/*
 * Checks the WorkManager jobs that CertificateManager and TemplateManager schedule to download
 * certificates and templates, finding each job by its tag. setUpWorkManager gives every test a
 * validated network and a fresh WorkManager. Some tests start LinceServer on the port of the
 * lince_server_base string resource, serving stubs/server or certificatesOnly's data, whose
 * templates are not JSON. awaitFinished polls a job while idling the main looper, and the tests
 * check its end state along with the stored certificates, the templates and the template update
 * time kept in lince-preferences.
 */
package br.gov.tordetra.lince.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.URI;
import java.nio.file.Paths;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.sync.CertificateManager;
import app.sync.TemplateManager;
import br.gov.tordetra.lince.R;
import server.LinceServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadWorkersTest {
    /**
     * Tags under which work looks up each manager's request; they have to match the tags the
     * managers give their work.
     */
    private static final String CERTIFICATES = "certificate-download-work";
    private static final String TEMPLATES = "template-download-work";
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUpWorkManager() {
        // The active network is validated, as a device's working connection is (WorkManager's CONNECTED asks it).
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // With the validated capability missing, CONNECTED work would stay enqueued and
        // awaitFinished would only reach its deadline.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // A fresh WorkManager, with fresh constraint trackers (a static), for each test's application; in the app
        // the manifest's startup provider initialises it. The workers block on their request, so they get their own
        // thread, apart from WorkManager's tasks.
        Trackers.setInstance(null);
        Executor tasks = Executors.newSingleThreadExecutor();
        Configuration config = new Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor()).setTaskExecutor(tasks).build();
        // setDelegate makes WorkManager.getInstance(context), used by the managers and by work,
        // return this instance.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(tasks), true));
    }

    @After
    public void stopServer() {
        // Only some tests start a server; stopping it with no delay frees the port for the next
        // test's server.
        if (server != null) server.stop(0);
    }

    private void scheduleBoth() {
        CertificateManager.instance.scheduleDownload(context);
        TemplateManager.instance.schedulePeriodicDownload(context);
    }

    private WorkInfo work(String tag) throws Exception {
        // Takes the first work under the tag, so each tag is expected to have one request; with
        // none, get(0) throws.
        return WorkManager.getInstance(context).getWorkInfosByTag(tag).get().get(0);
    }

    /**
     * Polls for at most 15 seconds and then returns whatever state was reached, so a stuck job
     * fails the caller's assertion instead of hanging the run.
     */
    private WorkInfo.State awaitFinished(String tag) throws Exception {
        long deadline = System.currentTimeMillis() + 15_000;
        WorkInfo info = work(tag);
        while (!info.getState().isFinished() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); // the worker starts and Volley answers on the main thread
            Thread.sleep(10);
            info = work(tag);
        }
        return info.getState();
    }

    private long lastUpdate() {
        // 0 is the default when the key was never written, so 0 means no template update was
        // stamped.
        return context.getSharedPreferences("lince-preferences", 0).getLong("preference_time_last_update_template", 0);
    }

    @Test
    public void downloadsWaitForTheNetworkAndAreCancelledByTag() throws Exception {
        // With no active network, the CONNECTED constraint is not met and both jobs stay ENQUEUED
        // instead of running.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        scheduleBoth();

        for (String tag : new String[]{CERTIFICATES, TEMPLATES}) {
            WorkInfo info = work(tag);
            assertEquals(WorkInfo.State.ENQUEUED, info.getState());
            // The constraint is read from WorkManager's own database, since WorkInfo does not
            // carry it.
            assertEquals(NetworkType.CONNECTED, WorkManagerImpl.getInstance(context).getWorkDatabase().workSpecDao()
                    .getWorkSpec(info.getId().toString()).constraints.getRequiredNetworkType());
        }
        // Cancelling by tag takes effect on work that has not started, so the states read right
        // after are CANCELLED.
        CertificateManager.instance.cancelDownloadWork(context);
        TemplateManager.instance.cancelDownloadWork(context);
        assertEquals(WorkInfo.State.CANCELLED, work(CERTIFICATES).getState());
        assertEquals(WorkInfo.State.CANCELLED, work(TEMPLATES).getState());
    }

    @Test
    public void workersFetchSaveAndStampTheUpdateTime() throws Exception {
        // The port comes from the app's base URL resource, so the workers' requests reach this
        // local server.
        server = LinceServer.start(URI.create(context.getString(R.string.lince_server_base)).getPort(),
                Paths.get("stubs/server"));
        scheduleBoth();

        assertEquals(WorkInfo.State.SUCCEEDED, awaitFinished(CERTIFICATES));
        assertEquals(WorkInfo.State.SUCCEEDED, awaitFinished(TEMPLATES));
        assertEquals(1, CertificateManager.instance.getCertificatesByGroup(context, "emissor-teste").size());
        assertNotNull(TemplateManager.instance.findTemplate(context, 32769));
        assertTrue(lastUpdate() > 0);
    }

    @Test
    public void workersFailWhenTheServerCannotBeReached() throws Exception {
        // No server is started, so both requests fail to connect and each worker ends FAILED
        // rather than SUCCEEDED.
        scheduleBoth();

        assertEquals(WorkInfo.State.FAILED, awaitFinished(CERTIFICATES));
        assertEquals(WorkInfo.State.FAILED, awaitFinished(TEMPLATES));
        // A failed template download leaves the update time unstamped.
        assertEquals(0, lastUpdate());
    }

    @Test
    public void updatedCertificatesLeaveTheTemplatesTimeAlone() throws Exception {
        server = LinceServer.start(URI.create(context.getString(R.string.lince_server_base)).getPort(),
                DownloaderManagerServiceTest.certificatesOnly());
        scheduleBoth();

        assertEquals(WorkInfo.State.SUCCEEDED, awaitFinished(CERTIFICATES));
        // The certificates still succeed; only the non-JSON template page fails, and the update
        // time stays 0 because it is stamped for templates alone.
        assertEquals(WorkInfo.State.FAILED, awaitFinished(TEMPLATES));
        assertEquals(0, lastUpdate());
    }
}
