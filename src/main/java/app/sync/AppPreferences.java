/*
 * Wraps the app's private preferences file, opened through the application context so the wrapper
 * holds no activity, and exposes the template update switch and the feedback rating choice.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppPreferences {
    public final SharedPreferences preferences;

    public AppPreferences(final Context context) {
        this.preferences = context.getApplicationContext().getSharedPreferences("lince-preferences", Context.MODE_PRIVATE);
    }

    public final boolean isTemplateUpdateEnabled() {
        // The template update switch counts as on until something stores false.
        return this.preferences.getBoolean("preference_update_template", true);
    }

    public final void setFeedbackRatingChosen(final boolean chosen) {
        final SharedPreferences.Editor edit = this.preferences.edit();
        edit.putBoolean("FeedbackRatingChosen", chosen);
        edit.apply();
        // Choosing a rating also turns off the feedback prompt; clearing the choice leaves that
        // prompt flag as it was.
        if (chosen) {
            final SharedPreferences.Editor edit2 = this.preferences.edit();
            edit2.putBoolean("FeedbackShouldShow", false);
            edit2.apply();
        }
    }
}
