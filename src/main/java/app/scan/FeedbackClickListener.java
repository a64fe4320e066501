package app.scan;

import android.content.SharedPreferences;
import android.view.View;

import br.gov.tordetra.lince.R;
import br.gov.tordetra.lince.viewcontroller.PersonDetailActivity;

import java.util.Objects;

/** Handles the positive and negative buttons of the feedback prompt on the person detail screen. */
public final class FeedbackClickListener implements View.OnClickListener {

    public final PersonDetailActivity activity;

    /**
     * Instantiates a new feedback click listener.
     *
     * @param activity the activity
     */
    public FeedbackClickListener(PersonDetailActivity activity ){
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        PersonDetailActivity host = activity;
        Objects.requireNonNull(host);
        int id = view.getId();
        int state;
        // Positive goes to step 3; negative saves the opt-out and goes to step 2. Clicks from any
        // other view return without changing the step.
        if (id == R.id.feedback_bt_positive)
            state = 3;
        else {
            if (id != R.id.feedback_bt_negative)
                return;

            // A negative answer stops the feedback prompt from showing again
            SharedPreferences.Editor editor = host.settingsStore.preferences.edit();
            editor.putBoolean("FeedbackShouldShow", false);
            // apply writes asynchronously, so the step change below does not wait for the disk.
            editor.apply();

            state = 2;
        }
        host.showFeedbackStep(state);
    }
}
