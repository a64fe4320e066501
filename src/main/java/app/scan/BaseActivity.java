/*
 * Gives subclasses matching custom transitions when they open an activity through
 * startActivity(Intent) and when they finish. They use dialog-style animations when the intent
 * carries the OpenAsDialog boolean extra.
 */
package app.scan;

import android.app.ActivityOptions;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import br.gov.tordetra.lince.R;

public abstract class BaseActivity extends AppCompatActivity {
    @Override
    public final void finish() {
        Intent intent = getIntent();
        int enterAnim = 0;
        int exitAnim;
        // finish checks its own launch intent, so an activity opened as a dialog leaves with the
        // dialog exit animation and no enter animation.
        if (!intent.getBooleanExtra("br.gov.tordetra.lince_OpenAsDialog", false)) {
            enterAnim = R.anim.transition_enter_on_return;
            exitAnim = R.anim.transition_exit_on_return;
        } else {
            exitAnim = R.anim.transition_dialog_exit_on_return;
        }
        super.finish();
        // Called after super.finish so it sets the transition for this finish.
        overridePendingTransition(enterAnim, exitAnim);
    }

    @Override
    public final void startActivity(Intent intent) {
        int exitAnim = 0;
        int enterAnim;
        if (!intent.getBooleanExtra("br.gov.tordetra.lince_OpenAsDialog", false)) {
            enterAnim = R.anim.transition_enter;
            exitAnim = R.anim.transition_exit;
        } else {
            // A dialog keeps the calling activity in place, so its exit animation stays 0.
            enterAnim = R.anim.transition_dialog_enter;
        }
        super.startActivity(intent, ActivityOptions.makeCustomAnimation(this, enterAnim, exitAnim).toBundle());
    }
}
