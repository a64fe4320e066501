package app.util

import androidx.lifecycle.Lifecycle
import app.scan.QrDecodeTask
import br.gov.tordetra.lince.viewcontroller.ScannerActivity

/**
 * Runs a scan's decode task on the caller's thread for a screen that is still there to show its
 * result. Once the screen is destroyed there is no one to show it to, and the result is null.
 */
fun runWithLifecycle(lifecycle: Lifecycle, task: QrDecodeTask): ScannerActivity.ScanResult? =
    if (lifecycle.currentState == Lifecycle.State.DESTROYED) null
    else task.invokeSuspend(Unit) as ScannerActivity.ScanResult?
