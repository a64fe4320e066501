/*
 * Handles a button click for one of two screens, picked by the integer mode fixed at construction.
 * Mode 0 treats the host as the person detail screen and asks it to rate the app. Any other mode
 * treats the host as the scanner: it raises the scanner's result flag and opens the scanning-tips
 * tutorial. The tutorial gets resource ids for its pages and a PendingIntent that opens a
 * prefilled e-mail about a reading problem, so this listener never sends the e-mail itself.
 */
package app.scan;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import br.gov.tordetra.lince.R;
import br.gov.tordetra.lince.viewcontroller.PersonDetailActivity;
import br.gov.tordetra.lince.viewcontroller.ScannerActivity;
import br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity;

/** Click listener shared by the person detail and scanner screens; the mode selects the action. */
public final class ActionClickListener implements View.OnClickListener {

    /**
     * Only 0 is a distinct case; every other value takes the scanner path.
     */
    public final int mode;
    /**
     * Its runtime class must match the mode (person detail screen for 0, scanner screen
     * otherwise), or the cast in onClick throws ClassCastException.
     */
    public final AppCompatActivity host;

    /**
     * Instantiates a new action click listener.
     *
     * @param host the host
     * @param mode the mode
     */
    public ActionClickListener(AppCompatActivity host, int mode ){
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        switch (mode){
            case 0:{
                PersonDetailActivity activity = (PersonDetailActivity)this.host;
                activity.rateApp(false);
                break;
             }

            default:{
                ScannerActivity activity = (ScannerActivity)this.host;

                // The flag is raised before leaving the scanner; this listener never clears it.
                activity.resultReceived = true;
                final Intent tutorialIntent = new Intent( activity, TutorialPagerActivity.class);

                // Each extra carries an array resource id rather than the array contents.
                tutorialIntent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.titles_id",
                                        R.array.scanning_tips_titles);
                tutorialIntent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.descriptions_id",
                                        R.array.scanning_tips_descriptions);
                tutorialIntent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.icons_id",
                                        R.array.scanning_tips_icons);
                tutorialIntent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.titles_try_again",
                                        R.array.scanning_tips_try_again);
                tutorialIntent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.ok_button_visibility",
                                        R.array.scanning_tips_try_again_button);
                tutorialIntent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.extra_button_text",
                                        R.array.scanning_tips_extra_button);
                tutorialIntent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.tutorial_intent_origin",
                                        "HELP_TO_READ_TUTORIAL");

                // ACTION_SENDTO with a bare mailto: URI limits matching apps to e-mail clients;
                // recipient, subject and body travel as extras.
                Intent intent = new Intent(Intent.ACTION_SENDTO);

                final String address = activity.getString(R.string.email_address_sac),
                             appVersion = "2.3.6";

                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
                intent.putExtra(Intent.EXTRA_SUBJECT,
                                activity.getString(R.string.email_subject_reading_problem));

                // Fills the template's placeholders in order with manufacturer, model, OS release,
                // SDK level, the app version string and 77.
                String text = activity.getResources().getString(R.string.email_message_reading_problem,
                                                                                   Build.MANUFACTURER,
                                                                                   Build.MODEL,
                                                                                   Build.VERSION.RELEASE,
                                                                                   Build.VERSION.SDK_INT,
                                                                                   appVersion,
                        77);

                intent.putExtra(Intent.EXTRA_TEXT, text);

                // Opens the composer as its own document in the recents list instead of inside the
                // scanner's task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                PendingIntent p;
                // FLAG_IMMUTABLE exists only from API 23, so older releases get a mutable
                // PendingIntent. With request code 0 and FLAG_UPDATE_CURRENT, an existing
                // PendingIntent for an equal intent keeps its token but has its extras replaced by
                // these.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    p = PendingIntent.getActivity( activity, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
                }
                else
                {
                    p = PendingIntent.getActivity( activity, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT );
                }
                // Wrapping the mail intent in a PendingIntent lets the tutorial fire it later.
                tutorialIntent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.extra_intent", p);
                activity.startActivity(tutorialIntent);
                break;
            }

        }
    }
}
