package app.scan;

import android.content.DialogInterface;

import br.gov.tordetra.lince.viewcontroller.ScannerActivity;

/** On dismiss, restarts the camera check of the scanner screen in every mode. */
public final class ScannerResetDismissListener implements DialogInterface.OnDismissListener {

    public final ScannerActivity activity;
    /**
     * Every mode restarts the camera check; the value only picks a branch and never changes the
     * outcome.
     */
    public final int mode;

    /**
     * Runs on every dismissal, including back and outside taps, so the scanner always resumes.
     */
    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch( mode ){
            case 0:{
                ScannerActivity host = this.activity;
                host.checkCameraAndStart();
                break;
            }
            case 1:{
                ScannerActivity activity = this.activity;

                activity.checkCameraAndStart();
                break;
            }

            default:{
                ScannerActivity host = this.activity;

                host.checkCameraAndStart();
                break;
            }
        }
    }

    /**
     * Instantiates a new scanner reset dismiss listener.
     *
     * @param activity the activity
     * @param mode the mode
     */
    public ScannerResetDismissListener(ScannerActivity activity, int mode ){
        this.mode = mode;
        this.activity = activity;
    }
}
