package app.scan;

import androidx.lifecycle.LifecycleCoroutineScopeImpl;

import app.capture.BarcodeCapture;
import app.context.LoopContext;
import app.dispatch.MainDispatcherHolder;
import app.launch.Launcher;
import app.loop.JobElement;
import app.loop.LaunchedJob;
import app.loop.MainDispatcher;
import app.loop.SupervisingJob;

import br.gov.tordetra.lince.viewcontroller.ScannerActivity;

import com.google.android.material.snackbar.BaseTransientBottomBar;

/** Scan callback of the scanner screen: schedules the scanning tips and hands
 * the first non-empty result to a decoding coroutine.
 */
public final class TipCounterCallback implements BarcodeCapture.ScanListener {

    public final ScannerActivity activity;

    @Override
    public final void onPossibleResults() {
        // Each call queues another message 4321 on tipCounter to arrive 5000 ms later; onResult
        // removes all pending ones once a code is read.
        this.activity.tipCounter.sendEmptyMessageDelayed( 4321, 5000L );
    }


    @Override
    public final LaunchedJob onResult( byte[]... results ) {

        boolean empty = results.length == 0;

        if( !empty ){
            ScannerActivity activity = this.activity;
            byte[] current = results[0];

            //Prevent multiple scanning on a single use
            activity.finishRequested = true;

            activity.tipCounter.removeMessages( 4321 );

            final BaseTransientBottomBar snackbar = activity.snackbar;
            if( snackbar != null)
                snackbar.b( 3 );

            // Cleared after dismissing so the bar is not dismissed a second time.
            activity.snackbar = null;

            // Get the activity's lifecycle-bound coroutine scope, creating it on first use
            androidx.lifecycle.f_2 lifecycle = activity.c;
            LifecycleCoroutineScopeImpl scope;
            // A scope built here is kept only if compareAndSet wins. If another thread stored one
            // first, the loop rereads and uses that one.
            while( true ){
                scope = (LifecycleCoroutineScopeImpl) lifecycle.a_5.get();
                if( scope != null )
                    break;

                JobElement job = new SupervisingJob( null );
                MainDispatcher mainDispatcher = MainDispatcherHolder.dispatcher;
                LoopContext context = job.plus( mainDispatcher.immediate() );
                scope = new LifecycleCoroutineScopeImpl( lifecycle, context );
                if( lifecycle.a_5.compareAndSet( null, scope ) ){
                    // Only the thread that stored the scope launches the k_2 job on it.
                    Launcher.launch( scope, mainDispatcher.immediate(),
                                     new androidx.lifecycle.k_2( scope, null ), 2 );
                    break;
                }
            }

            // Decoding runs in the activity's lifecycle scope; the returned job lets the caller
            // track or cancel it.
            DecodeQrCodeInfoCoroutine decoder = new DecodeQrCodeInfoCoroutine( activity, current, null );
            return Launcher.launch( scope, null,
                                    new androidx.lifecycle.i_2( scope, decoder, null ), 3 );
        }
        return null;
    }

    public TipCounterCallback( ScannerActivity activity ){
        this.activity = activity;
    }

}
