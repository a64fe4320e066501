package app.integration

import android.app.Activity
import android.content.Intent

/** Decides whether a scan was asked for by another app through the integration action. */
object IntegrationValidator {
    /**
     * True when the caller's package, as the system informs it for an activity started for a
     * result, is another app's, and the intent asks for a scan with the integration action.
     */
    fun isIntegrationInformedByActivityPackage(activity: Activity, intent: Intent, callerPackage: String?): Boolean =
        callerPackage != null && callerPackage != activity.packageName && intent.action == "br.gov.tordetra.lince.SCAN_QRCODE"
}
