package app.terms;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.preference.Preference;

import app.scan.SettingsFragment;

import br.gov.tordetra.lince.R;

import java.util.Locale;

/**
 * Opens the privacy policy page in the device language: in a custom tab on the session that the
 * settings screen prefetched it with, or in a plain VIEW when the tab service is not bound.
 */
public final class TermsClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;
    public final Context context;

    public TermsClickListener(SettingsFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Uri privacyPolicy = Uri.parse(context.getString(R.string.privacy_policy_url) + "?lang=" + Locale.getDefault().getLanguage());
        if (fragment.bound) {
            new CustomTabsIntent.Builder(fragment.session).setShowTitle(true).build().launchUrl(fragment.requireActivity(), privacyPolicy);
        } else {
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, privacyPolicy));
        }
        return true;
    }
}
