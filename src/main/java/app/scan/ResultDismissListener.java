package app.scan;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import br.gov.tordetra.lince.viewcontroller.ScannerActivity;

/** On dismiss, returns the result intent as RESULT_OK and closes the scanner screen. */
public final class ResultDismissListener implements DialogInterface.OnDismissListener {

    public final ScannerActivity activity;
    public final Intent resultIntent;

    public ResultDismissListener( ScannerActivity activity, Intent resultIntent ){
        this.activity = activity;
        this.resultIntent = resultIntent;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // The result must be set before finish, or the caller does not receive it.
        activity.setResult(Activity.RESULT_OK, resultIntent);
        activity.finish();
    }
}
