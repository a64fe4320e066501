package app.sync;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.d_2;

import br.gov.tordetra.lince.R;

public final class DialogHelper {
    /**
     * Builds the dialog without showing it. Its single button, labelled with R.string.dismiss,
     * closes the dialog.
     */
    public static d_2.a_2 createDialog(final String title, final String message, final DialogInterface.OnDismissListener onDismissListener, final Context context) {
        final d_2.a_2 a = new d_2.a_2(context);
        final AlertController.b_2 a2 = a.a;
        a2.d = (CharSequence)title;
        a2.f = (CharSequence)message;
        final DialogInterface.OnClickListener instance = DismissClickListener.instance;
        a2.i = a2.a.getText(R.string.dismiss);
        final AlertController.b_2 a4 = a.a;
        a4.j = instance;
        // With a null listener, the builder's dismiss listener is left unchanged.
        if (onDismissListener != null) {
            a4.m = onDismissListener;
        }
        return a;
    }

    public static void showDialog(final String s, final String s2, final DialogInterface.OnDismissListener onDismissListener, final Context context) {
        createDialog(s, s2, onDismissListener, context).b();
    }
}
