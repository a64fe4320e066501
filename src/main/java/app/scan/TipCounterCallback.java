package app.scan;

import androidx.lifecycle.LifecycleOwnerKt;

import barcode.BarcodeScanner;

import br.gov.tordetra.lince.viewcontroller.ScannerActivity;

import com.google.android.material.snackbar.BaseTransientBottomBar;

import kotlinx.coroutines.Job;

/** Scan callback of the scanner screen: schedules the scanning tips and hands
 * the first non-empty result to a decoding coroutine.
 */
public final class TipCounterCallback implements BarcodeScanner.ScanListener {

    public final ScannerActivity activity;

    @Override
    public final void onPossibleResults() {
        // Each call queues another message 4321 on tipCounter to arrive 5000 ms later; onResult
        // removes all pending ones once a code is read.
        this.activity.tipCounter.sendEmptyMessageDelayed( 4321, 5000L );
    }


    @Override
    public final Job onResult( byte[]... results ) {

        boolean empty = results.length == 0;

        if( !empty ){
            ScannerActivity activity = this.activity;
            byte[] current = results[0];

            //Prevent multiple scanning on a single use
            activity.finishRequested = true;

            activity.tipCounter.removeMessages( 4321 );

            final BaseTransientBottomBar snackbar = activity.snackbar;
            if( snackbar != null)
                snackbar.dismiss();

            // Cleared after dismissing so the bar is not dismissed a second time.
            activity.snackbar = null;

            // Decoding runs in the activity's lifecycle scope once it is started; the returned job
            // lets the caller track or cancel it.
            DecodeQrCodeInfoCoroutine decoder = new DecodeQrCodeInfoCoroutine( activity, current );
            return LifecycleOwnerKt.getLifecycleScope( activity ).launchWhenStarted( decoder );
        }
        return null;
    }

    public TipCounterCallback( ScannerActivity activity ){
        this.activity = activity;
    }

}
