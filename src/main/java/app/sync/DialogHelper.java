package app.sync;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import br.gov.tordetra.lince.R;

public final class DialogHelper {
    /**
     * Builds the dialog without showing it. Its single button, labelled with R.string.dismiss,
     * closes the dialog.
     */
    public static AlertDialog.Builder createDialog(final String title, final String message, final DialogInterface.OnDismissListener onDismissListener, final Context context) {
        final AlertDialog.Builder a = new AlertDialog.Builder(context);
        a.setTitle((CharSequence)title);
        a.setMessage((CharSequence)message);
        final DialogInterface.OnClickListener instance = DismissClickListener.instance;
        a.setNegativeButton(R.string.dismiss, instance);
        // With a null listener, the builder's dismiss listener is left unchanged.
        if (onDismissListener != null) {
            a.setOnDismissListener(onDismissListener);
        }
        return a;
    }

    public static void showDialog(final String s, final String s2, final DialogInterface.OnDismissListener onDismissListener, final Context context) {
        createDialog(s, s2, onDismissListener, context).show();
    }
}
