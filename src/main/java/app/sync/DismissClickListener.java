/*
 * One shared click listener that closes whichever dialog it is attached to, whatever button index
 * it receives.
 */
package app.sync;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    public static final DismissClickListener instance;

    static {
        instance = new DismissClickListener();
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        dialogInterface.dismiss();
    }
}
