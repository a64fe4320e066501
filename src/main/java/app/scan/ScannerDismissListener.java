package app.scan;

import android.content.DialogInterface;

import br.gov.tordetra.lince.viewcontroller.ScannerActivity;

/** On dismiss, mode 0 restarts the camera check; any other mode closes the scanner screen. */
public final class ScannerDismissListener implements DialogInterface.OnDismissListener {

    public final ScannerActivity activity;
    /**
     * 0 retries the camera check; any other value finishes the screen. Dismissal by back or an
     * outside tap triggers this too.
     */
    public final int mode;

    /**
     * Instantiates a new scanner dismiss listener.
     *
     * @param activity the activity
     * @param mode the mode
     */
    public ScannerDismissListener(ScannerActivity activity, int mode ){
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch( mode ){
            case 0:{
                ScannerActivity host = this.activity;

                host.checkCameraAndStart();
                break;
            }

            default:{
                ScannerActivity host = this.activity;
                host.finish();
                break;
            }
        }
    }
}
