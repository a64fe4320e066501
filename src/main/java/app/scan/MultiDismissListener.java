package app.scan;

import android.content.DialogInterface;

import br.gov.tordetra.lince.viewcontroller.ScannerActivity;
import br.gov.tordetra.lince.viewcontroller.SplashActivity;

/** On dismiss, mode 0 restarts the scanner's camera check; any other mode closes the splash screen. */
public final class MultiDismissListener implements DialogInterface.OnDismissListener {

    public final int mode;
    /**
     * The type depends on mode: a ScannerActivity for 0, otherwise a
     * SplashActivity.DownloadResultReceiver. A mismatch throws ClassCastException.
     */
    public final Object target;

    /**
     * Instantiates a new multi dismiss listener.
     *
     * @param target the target
     * @param mode the mode
     */
    public MultiDismissListener(Object target, int mode ){
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch( mode ){
            case 0:{
                ScannerActivity activity = (ScannerActivity)this.target;
                activity.checkCameraAndStart();
                break;
            }

            default:{
                SplashActivity.DownloadResultReceiver receiver = (SplashActivity.DownloadResultReceiver)this.target;
                // Closes the splash screen that owns the receiver.
                receiver.splashActivity.finish();
                break;
            }
        }
    }
}
