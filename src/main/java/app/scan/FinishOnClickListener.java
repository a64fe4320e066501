package app.scan;

import android.content.DialogInterface;

import br.gov.tordetra.lince.viewcontroller.ScannerActivity;

/** Dialog button handler that closes the scanner screen. */
public final class FinishOnClickListener implements DialogInterface.OnClickListener {

    public final ScannerActivity activity;

    /**
     * Instantiates a new finish on click listener.
     *
     * @param activity the activity
     */
    public FinishOnClickListener( ScannerActivity activity ){
        this.activity = activity;
    }

    /**
     * Ignores which button was pressed and always closes the scanner screen.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        ScannerActivity activity = this.activity;
        activity.finish();
    }
}
