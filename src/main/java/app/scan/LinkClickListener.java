/*
 * Handles a click for one of two activities, chosen by type. Type 0 opens the about page URL from
 * an AboutActivity: it uses a styled custom tab when the activity's bound flag is set and a plain
 * view intent otherwise. Any other type sends positive or negative feedback e-mail from a
 * PersonDetailActivity.
 */
package app.scan;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import br.gov.tordetra.lince.R;
import br.gov.tordetra.lince.viewcontroller.AboutActivity;
import br.gov.tordetra.lince.viewcontroller.PersonDetailActivity;

public final class LinkClickListener implements View.OnClickListener {
    public final int type;
    public final BaseActivity target;

    public LinkClickListener(BaseActivity baseActivity, int type) {
        this.type = type;
        this.target = baseActivity;
    }

    @Override
    public final void onClick(View view) {
        boolean positive = true;
        switch (this.type) {
            case 0:
                AboutActivity aboutActivity = (AboutActivity) this.target;
                // The custom tab is built on the activity's session, so this path is taken only
                // when bound is set.
                if (aboutActivity.bound) {
                    // Open the about page in a custom tab with the app's colors and transitions
                    Uri uri = Uri.parse(aboutActivity.getResources().getString(R.string.about_page_url));
                    int color = aboutActivity.getResources().getColor(R.color.primary);
                    int darkColor = aboutActivity.getResources().getColor(R.color.primary_dark);
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(aboutActivity.session);
                    builder.setStartAnimations(aboutActivity, R.anim.transition_enter, R.anim.transition_exit);
                    builder.setExitAnimations(aboutActivity, R.anim.transition_enter_on_return,
                            R.anim.transition_exit_on_return);
                    // OR-ing with 0xff000000 sets the alpha byte to full, so a translucent primary
                    // color still gives an opaque toolbar.
                    builder.setToolbarColor(color | 0xff000000);
                    builder.setSecondaryToolbarColor(darkColor);
                    builder.setShowTitle(true);
                    builder.setInstantAppsEnabled(false);
                    CustomTabsIntent customTab = builder.build();
                    customTab.intent.setData(uri);
                    Intent tabIntent = customTab.intent;
                    // startAnimationBundle carries the start animations set above; the exit
                    // animations play when the user leaves the tab.
                    Bundle startBundle = customTab.startAnimationBundle;
                    ContextCompat.startActivity(aboutActivity, tabIntent, startBundle);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(aboutActivity.getString(R.string.about_page_url)));
                    // This goes through BaseActivity.startActivity, so the usual transition
                    // applies.
                    aboutActivity.startActivity(intent);
                }
                return;
            default:
                PersonDetailActivity personDetailActivity = (PersonDetailActivity) this.target;
                personDetailActivity.feedbackEmailPending = false;
                personDetailActivity.feedbackRatePending = false;
                // positive stays true only when the clicked view is the positive feedback button;
                // both pending flags are cleared first.
                if (view.getId() != R.id.feedback_bt_positive) {
                    positive = false;
                }
                personDetailActivity.sendFeedbackEmail(positive);
                return;
        }
    }
}
