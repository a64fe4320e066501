/*
 * Runs the camera screen that reads QR codes and keeps the supporting state around each reading
 * session. onCreate picks the scanner implementation from a stored preference, inflates its layout
 * and builds the reading-problems snackbar. Each onResume releases and checks the scanner,
 * registers a linear-acceleration listener, starts the camera through checkCameraAndStart (or asks
 * for the camera permission) and arms a 15 s tip timer; onPause undoes the timer and listener and
 * counts sessions that ran past 15 s without a result. TipCounterHandler delivers the delayed tip
 * on the main thread, and handleIntent decides whether the launching intent is kept as an
 * integration request.
 */
package br.gov.tordetra.lince.viewcontroller

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.integration.IntegrationValidator
import app.scan.ActionClickListener
import app.scan.ScannerDismissListener
import app.scan.TipCounterCallback
import app.sync.AppPreferences
import app.sync.CertificateManager
import app.sync.DialogHelper
import app.sync.TemplateManager
import barcode.BarcodeScanner
import barcode.ZXingScanner
import br.gov.tordetra.lince.R
import br.gov.tordetra.lince.reader.decoder.QRCodeData
import br.gov.tordetra.lince.scanner.MLKitScannerManager
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs
import qrreader.QrReader

class ScannerActivity : AppCompatActivity() {
    /**
     * Receives the events sent by logReaderUsage in the companion object.
     */
    lateinit var analytics: FirebaseAnalytics
    private lateinit var rootView: ViewGroup
    private var optionsMenu: Menu? = null
    private var flashMenuItem: MenuItem? = null
    /**
     * Uses Locale.US so the formatted digits do not depend on the device language; 'T' and 'Z' are
     * literal characters in the pattern.
     */
    lateinit var dateFormat: SimpleDateFormat
    @JvmField var snackbar: Snackbar? = null

    /**
     * Holds the launching intent only while it counts as a validated request from another package;
     * handleIntent sets it to null in every other case.
     */
    var integrationIntent: Intent? = null
    lateinit var preferencesManager: AppPreferences

    private lateinit var sensorManager: SensorManager
    /**
     * Null whenever no listener is registered, either after onPause or on devices without a
     * linear-acceleration sensor, so onPause can skip unregistering.
     */
    private var sensorListener: SensorEventListener? = null

    /**
     * Counts how many times the baseline vector has been set; once it reaches 4, readings are only
     * compared against the baseline and it is no longer moved.
     */
    private var calibrationCount = 0
    private var calibrationVector: FloatArray? = null
    /**
     * Reused on every sensor event to hold the per-axis difference from the baseline, so no array
     * is allocated per reading.
     */
    private val accelerationDelta = FloatArray(3)

    /**
     * Zero until the camera first starts; onPause skips the unsuccessful-read count while it is
     * still zero.
     */
    var lastScanTime = 0L
    /**
     * Exposed as plain fields so code outside this class can mark a result or a requested finish;
     * either flag being true keeps onPause from counting the session as unsuccessful.
     */
    @JvmField var resultReceived = false
    @JvmField var finishRequested = false

    /**
     * Created in onCreate on the main thread, so its delayed messages are handled on the main
     * looper.
     */
    internal lateinit var tipCounter: TipCounterHandler

    private lateinit var scanScreenCoordinator: CoordinatorLayout

    /**
     * Either MLKitScannerManager or ZXingScanner, chosen once per activity instance; a change of
     * preference takes effect only through recreate() in onResume.
     */
    lateinit var scannerManager: BarcodeScanner

    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        analytics = FirebaseAnalytics.getInstance(this)
        dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)

        preferencesManager = AppPreferences(this)

        setContentView(R.layout.activity_scanner)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            supportActionBar?.title = ""
        }

        rootView = findViewById(R.id.scanner_root_view)

        // The choice is read from the "lince-preferences" file and defaults to ZXingScanner when
        // the key was never written.
        scannerManager =
                if (applicationContext.getSharedPreferences("lince-preferences", Context.MODE_PRIVATE)
                        .getBoolean("preference_advanced_scanner", false)) {
                    MLKitScannerManager()
                } else {
                    ZXingScanner()
                }

        // The callback launches the decode and pushes the reading-problems tip timer.
        scannerManager.setListener(TipCounterCallback(this))

        // The stub takes whichever layout the chosen scanner reports, so both implementations
        // share one activity layout; inflatedId is set to NO_ID so the inflated view keeps the id
        // from its own layout.
        val scannerStub = findViewById<ViewStub>(R.id.scanner_placeholder)
        scannerStub.layoutResource = scannerManager.getLayoutId()
        scannerStub.inflatedId = View.NO_ID
        scannerStub.inflate()

        // Must be looked up before showReadingProblems, which anchors the snackbar to this
        // coordinator.
        scanScreenCoordinator = findViewById<CoordinatorLayout>(R.id.scan_screen_coordinator)

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager

        tipCounter = TipCounterHandler(this)

        // inicializa a snackbar ;)
        showReadingProblems()

        // Called last, after the scanner layout is inflated under rootView, so the scanner can
        // find its views there.
        scannerManager.prepareScanner(this, this.rootView)
    }

    override fun onPause() {
        scannerManager.pause()

        // Cancels a pending tip so it cannot appear while the screen is paused;
        // checkCameraAndStart arms it again on resume.
        tipCounter.removeMessages(TIP_MESSAGE)
        sensorListener?.let { sensorManager.unregisterListener(it) }

        sensorListener = null

        // conta as leituras que passaram de 15 s sem resultado
        if (lastScanTime > 0 && !resultReceived && !finishRequested) {
            // Example: the camera started at 10:00:00.000 and the screen pauses at 10:00:20.000
            // with no result; 20000 > 15000, so UnSuccessCount goes from, say, 2 to 3. A pause
            // after 12 s leaves it unchanged.
            if (System.currentTimeMillis() - lastScanTime > 15000) {
                val unsuccessCount = preferencesManager.preferences.getInt("UnSuccessCount", 0)
                val editor = preferencesManager.preferences.edit()
                editor.putInt("UnSuccessCount", unsuccessCount + 1)
                editor.apply()
            }
        }

        super.onPause()
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private fun showReadingProblems() {
        // Builds a fresh indefinite snackbar each time and replaces the field; it is not shown
        // here, only when TipCounterHandler handles the tip message.
        snackbar =
                Snackbar.make(
                                scanScreenCoordinator,
                                scanScreenCoordinator.resources.getText(R.string.label_problems_reading),
                                Snackbar.LENGTH_INDEFINITE,
                        )
                        .apply {
                            setActionTextColor(
                                    ResourcesCompat.getColor(
                                            this@ScannerActivity.resources,
                                            R.color.primary,
                                            null
                                    )
                            )
                            // The second argument 1 is passed through to ActionClickListener as it
                            // stands.
                            setAction(R.string.label_know_more, ActionClickListener(this@ScannerActivity, 1))
                            view.setBackgroundColor(
                                    ResourcesCompat.getColor(
                                            this@ScannerActivity.resources,
                                            R.color.accent,
                                            this@ScannerActivity.theme
                                    )
                            )
                        }
    }

    override fun onResume() {
        // The scanner is released first, then checked against the current default; if it no longer
        // matches, recreate() rebuilds the activity so onCreate picks the scanner again. The call
        // does not return early, so the rest of onResume still runs on this instance.
        scannerManager.release(this)

        if (!scannerManager.isDefaultScanner(this)) {
            recreate()
        }

        super.onResume()
        // Each resume starts a new session: no result yet and the baseline count restarted.
        resultReceived = false
        calibrationCount = 0

        val linearAccelerationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        if (linearAccelerationSensor != null) {
            val sensorEventListener =
                    object : SensorEventListener {
                        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

                        override fun onSensorChanged(event: SensorEvent) {
                            // The first event only records the baseline. Example: values [0.00,
                            // 0.00, 0.00] become the baseline and calibrationCount becomes 1.
                            if (calibrationVector == null) {
                                calibrationVector = floatArrayOf(0f, 0f, 0f)
                                calibrationVector!![0] = event.values[0]
                                calibrationVector!![1] = event.values[1]
                                calibrationVector!![2] = event.values[2]
                                ++calibrationCount
                                if (Log.isLoggable("QRCodeScan", Log.DEBUG)) {
                                    Log.d(
                                            "QRCodeScan",
                                            "Calibrou o aparelho com vetor [${
                                                event.values[0]}," +
                                                "${event.values[1]}," +
                                                "${event.values[2]}]"
                                    )
                                }
                            } else if (calibrationCount < 4 &&
                                            (event.values[0] - calibrationVector!![0] >=
                                                    GRAVITY_GRADE ||
                                                    event.values[1] - calibrationVector!![1] >=
                                                            GRAVITY_GRADE ||
                                                    event.values[2] - calibrationVector!![2] >=
                                                            GRAVITY_GRADE)
                            ) {
                                calibrationVector!![0] = event.values[0]
                                calibrationVector!![1] = event.values[1]
                                calibrationVector!![2] = event.values[2]
                                ++calibrationCount
                            } else {
                                // After calibration, each axis is compared to the baseline by
                                // absolute value. Example: baseline [0.05, 0, 0] and event [0.20,
                                // 0, 0] give a delta of 0.15 > 0.1, which is logged; the result is
                                // only used for the debug log.
                                accelerationDelta[0] = event.values[0] - calibrationVector!![0]
                                accelerationDelta[1] = event.values[1] - calibrationVector!![1]
                                accelerationDelta[2] = event.values[2] - calibrationVector!![2]
                                if (abs(accelerationDelta[0]) > SHAKE_THRESHOLD ||
                                                abs(accelerationDelta[1]) > SHAKE_THRESHOLD ||
                                                abs(accelerationDelta[2]) > SHAKE_THRESHOLD
                                ) {
                                    if (Log.isLoggable("QRCodeScan", Log.DEBUG)) {
                                        Log.d(
                                                "QRCodeScan",
                                                "Acelerando em [${
                                                    accelerationDelta[0]},${
                                                    accelerationDelta[1]},${
                                                    accelerationDelta[2]}]"
                                        )
                                    }
                                }
                            }
                        }
                    }

            sensorListener = sensorEventListener
            // SENSOR_SAMPLING_PERIOD_US asks for about one event every half second; Android treats
            // this period as a hint, so events may arrive more often.
            sensorManager.registerListener(
                    sensorEventListener,
                    linearAccelerationSensor,
                    SENSOR_SAMPLING_PERIOD_US
            )
        } else {
            sensorListener = null
        }

        // Runs on every resume, so returning from the settings screen or the permission dialog
        // retries the camera.
        checkCameraAndStart()

        // Certificate and template downloads are scheduled or cancelled on each resume, so
        // switching the preference takes effect the next time this screen is shown.
        if (preferencesManager.isTemplateUpdateEnabled()) {
            Log.i("QRCodeScan", "Atualizações ativadas, agendando próxima atualização de modelos")
            CertificateManager.instance.scheduleDownload(this)
            with(TemplateManager.Companion) {
                getInstance().schedulePeriodicDownload(this@ScannerActivity)
            }
        } else {
            Log.i(
                    "QRCodeScan",
                    "Atualizações desativadas, cancelando job de atualização de modelos"
            )
            CertificateManager.instance.cancelDownloadWork(this)
            with(TemplateManager.Companion) { getInstance().cancelDownloadWork(this@ScannerActivity) }
        }
    }

    @SuppressLint("MissingPermission")
    fun checkCameraAndStart() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED
        ) {
            val startingResult = scannerManager.start()

            if (!startingResult) {
                // The dialog only informs; the code below still runs, so the flash item, tip timer
                // and lastScanTime are set even when start() returned false.
                AlertDialog.Builder(this)
                        .apply {
                            setTitle(getText(R.string.scanner_error_title))
                            setMessage(getText(R.string.scanner_error_detail))
                            setNegativeButton(
                                    getText(R.string.dismiss),
                                    DialogInterface.OnClickListener { _, _ -> }
                            )
                            setPositiveButton(
                                    getString(R.string.close_app),
                                    DialogInterface.OnClickListener { _, _ -> finish() }
                            )
                            setNeutralButton(
                                    getString(R.string.report_issue),
                                    DialogInterface.OnClickListener { _, _ ->
                                        startActivity(
                                                Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse(getString(R.string.report_problem_url))
                                                )
                                        )
                                    }
                            )
                        }
                        .show()
            }

            val isTorchOn = scannerManager.isTorchOn()
            // flashMenuItem stays null until onPrepareOptionsMenu has run, in which case the icon
            // is set there instead.
            flashMenuItem?.apply {
                setIcon(
                        if (isTorchOn) R.drawable.ic_flash_on
                        else R.drawable.ic_flash_off
                )
                isVisible = scannerManager.hasFlash()
            }

            // tipShown is reset so TipCounterHandler will show the tip again in this session, 15 s
            // after the start unless it is cancelled first.
            tipCounter.apply {
                tipShown = false
                sendEmptyMessageDelayed(TIP_MESSAGE, TIP_DELAY)
            }
            // The read's time, and the 15 s of an unsuccessful read, run from this start.
            lastScanTime = System.currentTimeMillis()
        } else {
            // The rationale path sends the user to this app's system settings page instead of
            // asking again, because the system dialog may no longer appear.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                AlertDialog.Builder(this)
                        .apply {
                            setTitle(getText(R.string.permission_required_title))
                            setMessage(getText(R.string.permission_required_camera))
                            setPositiveButton(
                                    getText(R.string.access_permissions),
                                    DialogInterface.OnClickListener { _, _ ->
                                        startActivity(
                                                Intent(
                                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                        Uri.fromParts("package", packageName, null)
                                                )
                                        )
                                    }
                            )
                        }
                        .show()
            } else {
                // REQ_CODE_CAMERA ties the answer to the check in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.CAMERA),
                        REQ_CODE_CAMERA
                )
            }
        }
    }

    /**
     * Keeps the intent only when the activity was started for a result by a different package and
     * IntegrationValidator accepts it for that package. A failed check clears it and shows a
     * dialog; a missing caller or a call from this same package clears it silently.
     */
    private fun handleIntent() {
        integrationIntent = intent

        // callingActivity is non-null only when the caller started this activity expecting a
        // result, so a plain launch always ends with a null integrationIntent.
        val callerPackage = callingActivity?.packageName

        integrationIntent?.let {
            if (callerPackage != null && callerPackage != this.packageName) {
                val integrationResult =
                        IntegrationValidator.isIntegrationInformedByActivityPackage(
                                this,
                                it,
                                callerPackage
                        )

                if (!integrationResult) {
                    integrationIntent = null
                    DialogHelper.showDialog(
                            getString(R.string.integration_problem_title),
                            getString(R.string.integration_problem_detail),
                            ScannerDismissListener(this, 0),
                            this
                    )
                }
            } else {
                integrationIntent = null
            }
        }
    }

    /**
     * Mutable holder pairing the decoded data, the parse result and the title and message to show
     * for one reading; every field may be null.
     */
    class ScanResult(
            var data: QRCodeData? = null,
            var parseResult: QrReader.ParseResult? = null,
            var title: String? = null,
            var message: String? = null,
    )

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        /**
         * Stored so the flash handler in onOptionsItemSelected can find its item again.
         */
        optionsMenu = menu
        menuInflater.inflate(R.menu.start_scan_menu, menu)
        return true
    }

    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        // setIntent is needed so that handleIntent, which reads intent, sees the new intent rather
        // than the one the activity was first started with.
        setIntent(newIntent)
        handleIntent()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            when (item.itemId) {
                R.id.menu_settings -> {
                    val intent = Intent(this, SettingsActivity::class.java)
                    startActivity(intent)
                    true
                }
                R.id.menu_flash -> {
                    // The icon is chosen after toggling, so it reflects the torch's new state.
                    scannerManager.toggleTorch()
                    optionsMenu?.findItem(R.id.menu_flash)?.apply {
                        setIcon(
                                if (scannerManager.isTorchOn()) R.drawable.ic_flash_on
                                else R.drawable.ic_flash_off
                        )
                        isVisible = scannerManager.hasFlash()
                    }

                    true
                }
                else -> super.onOptionsItemSelected(item)
            }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        val isTorchOn = scannerManager.isTorchOn()
        val flashItem = menu.findItem(R.id.menu_flash)

        flashItem?.apply {
            setIcon(
                    if (isTorchOn) R.drawable.ic_flash_on
                    else R.drawable.ic_flash_off
            )
            isVisible = scannerManager.hasFlash()

            // Cached so checkCameraAndStart can refresh the icon and visibility after the camera
            // starts.
            flashMenuItem = this
        }

        return true
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // A refusal with no rationale due is final: asking again would be refused at once, so the
        // state is re-checked only after a grant or a refusal that may still be explained.
        if (requestCode == REQ_CODE_CAMERA && (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))) {
            checkCameraAndStart()
        }
    }

    override fun onStart() {
        // Runs before super.onStart, on every start, so integrationIntent matches the current
        // intent each time the screen becomes visible.
        handleIntent()
        super.onStart()
    }

    internal class TipCounterManager(private val activity: ScannerActivity) {
        /**
         * Arms the tip only when none is pending, so repeated calls do not push back a deadline
         * that is already running.
         */
        fun incrementCallback() {
            with(activity.tipCounter) {
                if (!hasMessages(TIP_MESSAGE)) {
                    sendEmptyMessageDelayed(TIP_MESSAGE, TIP_DELAY)
                }
            }
        }
    }

    /**
     * Uses the no-argument Handler constructor, which binds to the looper of the creating thread,
     * here the main thread from onCreate.
     */
    internal class TipCounterHandler(private val activity: ScannerActivity) : Handler() {
        var tipShown: Boolean = false

        override fun handleMessage(msg: Message) {
            // The tip appears at most once per session: after it is shown, later messages are
            // ignored until checkCameraAndStart clears tipShown.
            if (!tipShown) {
                when (msg.what) {
                    TIP_MESSAGE -> {
                        // A new snackbar is built before showing, and isShownOrQueued prevents a
                        // second copy when one is already on screen or waiting.
                        activity.showReadingProblems()

                        activity.snackbar?.let { sb ->
                            if (!sb.isShownOrQueued) {
                                sb.show()
                            }
                        }

                        activity.tipCounter.removeMessages(TIP_MESSAGE)
                        tipShown = true
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Compared as a signed rise on any axis during calibration, so a drop of the same size
         * does not move the baseline.
         */
        private const val GRAVITY_GRADE = 0.02
        private const val SHAKE_THRESHOLD = 0.1f

        // intervalo de amostragem do sensor, em microssegundos
        private const val SENSOR_SAMPLING_PERIOD_US = 500000

        private const val REQ_CODE_CAMERA = 345

        /**
         * Matches the 15000 ms threshold onPause uses for an unsuccessful session, so the tip and
         * that count both apply after 15 s.
         */
        private const val TIP_DELAY = 15000L
        private const val TIP_MESSAGE = 4321

        /**
         * Sends one analytics event with the reader name, which may be null, and whether the code
         * was valid; it reads analytics from the given activity, so it needs an activity whose
         * onCreate has already run.
         */
        fun logReaderUsage(
                activity: ScannerActivity,
                readerName: String?,
                isSuccessful: Boolean,
        ) {
            Bundle().apply {
                putString("reader_name", readerName)
                putBoolean(
                        "qr_code_valid",
                        isSuccessful,
                )
                activity.analytics.logEvent("vio_reader_used", this)
            }
        }
    }

}
