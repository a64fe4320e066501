/*
 * Handles a click for one of two activities, chosen by type. Type 0 finishes an AboutActivity, and
 * any other type answers the rating prompt of a PersonDetailActivity.
 */
package app.scan;

import android.view.View;

import br.gov.tordetra.lince.R;
import br.gov.tordetra.lince.viewcontroller.AboutActivity;
import br.gov.tordetra.lince.viewcontroller.PersonDetailActivity;

public final class CloseClickListener implements View.OnClickListener {
    public final int type;
    public final BaseActivity target;

    public CloseClickListener(BaseActivity baseActivity, int type) {
        this.type = type;
        this.target = baseActivity;
    }

    @Override
    public final void onClick(View view) {
        // target must be the activity that matches type, or the cast throws ClassCastException.
        switch (this.type) {
            case 0:
                ((AboutActivity) this.target).finish();
                return;
            default:
                PersonDetailActivity personDetailActivity = (PersonDetailActivity) this.target;
                // Both pending flags are cleared before rateApp, which is told whether the clicked
                // view was the positive button.
                personDetailActivity.feedbackEmailPending = false;
                personDetailActivity.feedbackRatePending = false;
                personDetailActivity.rateApp(view.getId() == R.id.feedback_bt_positive);
                return;
        }
    }
}
