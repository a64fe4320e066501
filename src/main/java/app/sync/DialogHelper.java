/*
 * Builds alert dialogs with a title, a message and a single dismiss button, and optionally reports
 * when the dialog closes. showDialog builds and shows a dialog in one call.
 */
package app.sync;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import br.gov.tordetra.lince.R;

public final class DialogHelper {
    public static AlertDialog.Builder createDialog(final String title, final String message, final DialogInterface.OnDismissListener onDismissListener, final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // The negative button uses the shared listener that only dismisses, which in turn fires
        // the optional dismiss listener.
        builder.setNegativeButton(R.string.dismiss, DismissClickListener.instance);
        // A null listener leaves the builder's dismiss listener unset.
        if (onDismissListener != null) {
            builder.setOnDismissListener(onDismissListener);
        }
        return builder;
    }

    public static void showDialog(final String title, final String message, final DialogInterface.OnDismissListener onDismissListener, final Context context) {
        createDialog(title, message, onDismissListener, context).show();
    }
}
