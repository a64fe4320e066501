/*
 * Handles a dialog button on the scanner screen according to a mode fixed at construction. Mode 0
 * closes the dialog and opens the system details page for this app's own package. Any other value
 * opens an e-mail composer prefilled with device details for reporting an app problem. If no
 * e-mail client is installed, the click does nothing.
 */
package app.scan;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import br.gov.tordetra.lince.R;
import br.gov.tordetra.lince.viewcontroller.ScannerActivity;

/** Dialog button handler of the scanner screen: mode 0 opens the app's system settings, any other mode reports an app problem by e-mail. */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final ScannerActivity activity;
    public final int mode;

    /**
     * Instantiates a new dialog click listener.
     *
     * @param activity the activity
     * @param mode the mode
     */
    public DialogClickListener( ScannerActivity activity, int mode ){
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Only 0 is a distinct case; the button index i is ignored, so the mode alone decides the
        // action.
        switch( mode ){
            case 0:{
                Context context = activity;
                // The dialog is dismissed before the settings screen starts.
                dialogInterface.dismiss();

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
                intent.addCategory( Intent.CATEGORY_DEFAULT );
                // The package: URI with this app's package name makes the settings page show this
                // app rather than a list of apps.
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // NO_HISTORY drops the settings screen once the user leaves it, and
                // EXCLUDE_FROM_RECENTS keeps it out of the recents list, so returning goes
                // straight back to the app.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                context.startActivity(intent);
                break;
            }
            default:{
                ScannerActivity activity = this.activity;
                final String address = activity.getString(R.string.email_address_sac),
                             appVersion = "2.3.6";
                // SENDTO with mailto: matches only e-mail clients, so the chooser never offers
                // non-mail apps.
                Intent intent = new Intent(Intent.ACTION_SENDTO);

                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
                intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.email_subject_app_problem));

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                // Placeholders are filled in order: manufacturer, model, OS release, SDK level,
                // the app version string, then 77.
                String text = activity.getResources().getString(R.string.email_message_app_problem,
                                                                                    Build.MANUFACTURER,
                                                                                    Build.MODEL,
                                                                                    Build.VERSION.RELEASE,
                                                                                    Build.VERSION.SDK_INT,
                                                                                    appVersion,
                                                                                    77);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                // Without an e-mail app, startActivity throws ActivityNotFoundException; catching
                // it turns the click into a no-op instead of a crash.
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No e-mail app available
                }
                break;
            }
        }
    }


}
