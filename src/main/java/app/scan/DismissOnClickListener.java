package app.scan;

import android.content.DialogInterface;

/** Dialog button handler that only dismisses the dialog. */
public final class DismissOnClickListener implements DialogInterface.OnClickListener {

    /**
     * Holds no state, so one shared instance serves every dialog.
     */
    public static final DismissOnClickListener INSTANCE = new DismissOnClickListener();


    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
