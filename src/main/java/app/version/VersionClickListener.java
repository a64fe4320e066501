/*
 * A click on a settings preference starts AboutActivity through the owning fragment. The listener
 * then reports the click as handled.
 */
package app.version;

import android.content.Context;
import android.content.Intent;

import androidx.preference.Preference;

import app.scan.SettingsFragment;

import br.gov.tordetra.lince.viewcontroller.AboutActivity;

/** Opens the about screen, which shows the installed version, from the settings' version entry. */
public final class VersionClickListener implements Preference.OnPreferenceClickListener {
    /**
     * Only startActivity is called on the fragment. The context serves only to build the explicit
     * intent for AboutActivity.
     */
    public final SettingsFragment fragment;
    public final Context context;

    public VersionClickListener(SettingsFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        fragment.startActivity(new Intent(context, AboutActivity.class));
        // Returning true marks the click as consumed, so the preference does no default handling
        // of its own.
        return true;
    }
}
