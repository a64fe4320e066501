/*
 * Handles one scanned QR payload for ScannerActivity: it pauses the scanner, decodes and parses
 * the bytes on the Default dispatcher, and then either reports an error or acts on the data. For
 * valid data it records read statistics and analytics. It then opens the detail screen, or, when a
 * validated SCAN_QRCODE integration intent started the activity, returns the visible fields and
 * metadata to the caller. Every rejection dialog calls checkCameraAndStart on dismiss, which is
 * how scanning resumes. A revoked code in integration mode delays setResult and finish until its
 * dialog closes.
 */
package app.scan

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import app.sync.DialogHelper
import app.integration.IntegrationValidator
import app.util.runWithLifecycle
import br.gov.tordetra.lince.R
import br.gov.tordetra.lince.viewcontroller.PersonDetailActivity
import br.gov.tordetra.lince.viewcontroller.ScannerActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ScannerActivity.decodeQrCodeInfoCoroutine(bytes: ByteArray) {
    this.scannerManager.pause()

    // Executar decodificação e parsing em Background
    val scanResult = withContext(Dispatchers.Default) {
        // runWithLifecycle gets the activity's lifecycle along with the decode task. The work
        // stays off the main thread, and the branches below resume on the caller's dispatcher.
        runWithLifecycle(lifecycle, QrDecodeTask(this@decodeQrCodeInfoCoroutine, bytes, null))
    }

    // A null result skips every branch, so no dialog is shown, checkCameraAndStart is not called
    // and the scanner stays paused.
    if (scanResult != null) {
        val qrCodeData = scanResult.data
        val parseResult = scanResult.parseResult
        val message = scanResult.message
        val title = scanResult.title
        // Success needs both message and title to be null or blank, and both data and parse
        // result present. Anything else goes to the error dialog built from title and message.
        if ((message == null || message.isBlank()) && (title == null || title.isBlank()) && qrCodeData != null && parseResult != null) {
            ScannerActivity.logReaderUsage(this, this.scannerManager.readerName, true)

            // integrationIntent is set again on every successful scan from the launching intent,
            // and the checks below clear it when the scan is not a valid integration request.
            this.integrationIntent = this.intent
            this.integrationIntent?.let { integrationIntent ->
                val callerId = this.callingActivity?.packageName
                val action = integrationIntent.action

                if ("br.gov.tordetra.lince.SCAN_QRCODE" == action) {
                    val isValidIntegrationIntent = IntegrationValidator.isIntegrationInformedByActivityPackage(this, integrationIntent, callerId)
                    // Execution does not stop here: with integrationIntent now null, the code
                    // below carries on and opens the detail screen while the problem dialog is
                    // shown.
                    if (!isValidIntegrationIntent) {
                        this.integrationIntent = null
                        // User friendly error message
                        val dialogTitle = getString(R.string.integration_problem_title)
                        DialogHelper.showDialog(dialogTitle, getString(R.string.integration_problem_detail), object : DialogInterface.OnDismissListener {
                            override fun onDismiss(dialog: DialogInterface?) {
                                this@decodeQrCodeInfoCoroutine.checkCameraAndStart()
                            }
                        }, this)
                    }
                } else {
                    this.integrationIntent = null
                }
            }

            // check throws IllegalStateException when the parse result is not valid, and nothing
            // below catches it.
            check(parseResult.valid) { "QRCode não processado" }
            val createdAtTimestamp = parseResult.createdAt
            val template = qrCodeData.template
            if (template != null) {
                val imageData = qrCodeData.image

                val values = qrCodeData.values
                // A code is rejected as empty only when it has neither image nor values. After
                // that, the value count must equal the template's field count, and two nulls count
                // as equal, so an image-only code with null values and null fields passes.
                if (imageData == null && (values == null || values.isEmpty())) {
                    DialogHelper.showDialog(
                        getString(R.string.qrcode_read_problem_title),
                        getString(R.string.qrcode_empty_data),
                        object : DialogInterface.OnDismissListener {
                            override fun onDismiss(dialog: DialogInterface?) {
                                this@decodeQrCodeInfoCoroutine.checkCameraAndStart()
                            }
                        }, this)
                } else if (values?.size != template.fields?.size) {
                    val dialogTitle1 = getString(R.string.qrcode_read_problem_title)
                    DialogHelper.showDialog(dialogTitle1, getString(R.string.qrcode_corrupt_data), object : DialogInterface.OnDismissListener {
                        override fun onDismiss(dialog: DialogInterface?) {
                            this@decodeQrCodeInfoCoroutine.checkCameraAndStart()
                        }
                    }, this)
                } else {
                    // The first successful scan with no earlier start time sets it to now, so that
                    // read is recorded as taking about 0 ms.
                    if (this.lastScanTime <= 0L) {
                        this.lastScanTime = System.currentTimeMillis()
                    }
                    val timeMillis = System.currentTimeMillis()

                    val successCount = this.preferencesManager.preferences.getInt("SuccessCount", 0)
                    this.preferencesManager.preferences.edit().putInt("SuccessCount", successCount + 1).apply()
                    // The elapsed time is stored as the last read and added to the running total.
                    // For example, lastScanTime 1000 and now 3500 give 2500 for each. Each value
                    // is read from preferences and then written back with apply.
                    this.preferencesManager.preferences.edit().putLong("LastReadTime", timeMillis - this.lastScanTime).apply()
                    val totalReadTime = this.preferencesManager.preferences.getLong("TotalReadTime", 0L)
                    this.preferencesManager.preferences.edit().putLong("TotalReadTime", totalReadTime + (timeMillis - this.lastScanTime)).apply()

                    // send analytic
                    val templateId = template.id
                    // The analytics event is logged only when the template has an id.
                    if (templateId != null) {
                        val bundle = Bundle()
                        bundle.putLong("template_id", templateId.toLong())
                        this.analytics.logEvent("vio_read_qrcode", bundle)
                    }
                    val intent = this.integrationIntent
                    // With no integration intent, the scan opens the detail screen and the scanner
                    // activity stays open underneath it.
                    if (intent == null) {
                        val detailIntent = Intent(this, PersonDetailActivity::class.java)
                        detailIntent.putExtra("data", qrCodeData)
                        detailIntent.putExtra("template", template)
                        this.startActivity(detailIntent)
                        this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                    } else {
                        val resultIntent = Intent()
                        // template data in integration mode
                        val values1 = qrCodeData.values
                        if (template.fields != null && values1 != null && values1.isNotEmpty()) {
                            val newValues = ArrayList<String>()
                            val newLabels = ArrayList<String?>()
                            // Values are matched to fields by position, which the earlier count
                            // check makes consistent. Fields A, B (hidden) and C with values x, y,
                            // z give labels [A, C] and data [x, z].
                            for ((index, field) in template.fields.orEmpty().withIndex()) {
                                if (field.hidden != true) {
                                    newLabels.add(field.label)
                                    newValues.add(values1[index])
                                }
                            }
                            // data and labels are added only when at least one field is visible,
                            // so a template whose fields are all hidden returns neither key.
                            if (!newValues.isEmpty()) {
                                resultIntent.putExtra("data", newValues.toTypedArray())
                                resultIntent.putExtra("labels", newLabels.toTypedArray())
                            }
                        }
                        // send image and extra data if it exists
                        if (qrCodeData.image != null) {
                            resultIntent.putExtra("image", qrCodeData.image)
                        }
                        if (qrCodeData.extra != null) {
                            resultIntent.putExtra("extra", qrCodeData.extra)
                        }
                        // send revoked date if it exists
                        val revokedAtDate = qrCodeData.revokedAt
                        if (revokedAtDate != null) {
                            val revokedAtString = dateFormat.format(revokedAtDate)
                            resultIntent.putExtra("revoked_at", revokedAtString)
                        }
                        // send lince version and template name
                        resultIntent.putExtra("version", "1.0-beta3")
                        resultIntent.putExtra("template_name", template.name)
                        // send created at
                        resultIntent.putExtra("created_at", createdAtTimestamp)
                        // send sandbox
                        val useSandboxValue = template.sandbox ?: false
                        resultIntent.putExtra("sandbox", useSandboxValue)
                        // send template owner if it exists
                        val templateOwner = template.owner
                        if (templateOwner != null) {
                            val ownerName = templateOwner.name
                            resultIntent.putExtra("template_owner", ownerName)
                        }
                        // An unrevoked code returns at once. A revoked one sends the same result,
                        // including revoked_at, only after the user dismisses the warning.
                        if (revokedAtDate == null) {
                            this.setResult(Activity.RESULT_OK, resultIntent)
                            this.finish()
                        } else {
                            val revokedTitle = getString(R.string.qrcode_revoked_title)
                            DialogHelper.showDialog(revokedTitle, getString(R.string.qrcode_revoked), object : DialogInterface.OnDismissListener {
                                override fun onDismiss(dialog: DialogInterface?) {
                                    this@decodeQrCodeInfoCoroutine.setResult(Activity.RESULT_OK, resultIntent)
                                    this@decodeQrCodeInfoCoroutine.finish()
                                }
                            }, this)
                        }
                    }
                }
            } else {
                DialogHelper.showDialog(getString(R.string.qrcode_read_problem_title), getString(R.string.qrcode_template_doesnt_match_data), object : DialogInterface.OnDismissListener {
                    override fun onDismiss(dialog: DialogInterface?) {
                        this@decodeQrCodeInfoCoroutine.checkCameraAndStart()
                    }
                }, this)
            }
        } else {
            // On the error path the scanner is released before the failure is logged and the
            // message is shown.
            this.scannerManager.release(this)
            // On the error path the title and message may be null or blank; both are passed to
            // createDialog exactly as the decode produced them.
            ScannerActivity.logReaderUsage(this, this.scannerManager.readerName, false)
            DialogHelper.createDialog(title, message, object : DialogInterface.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface?) {
                    this@decodeQrCodeInfoCoroutine.checkCameraAndStart()
                }
            }, this).show()
        }
    }
}

/** The block that TipCounterCallback launches in the scanner's lifecycle scope for one scanned payload. */
class DecodeQrCodeInfoCoroutine(private val activity: ScannerActivity, private val bytes: ByteArray) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is not used; the call just runs the extension for the bytes captured in the
     * constructor.
     */
    override suspend fun invoke(scope: CoroutineScope) = activity.decodeQrCodeInfoCoroutine(bytes)
}
