/*
 * Drives the app's settings screen and its lifecycle. onAttach creates the preferences helper,
 * which onCreate and onResume require. onCreate sets the toolbar title and makes the tab-service
 * connection that onStart binds and onStop unbinds. While bound, the connection opens a session
 * and prefetches the privacy policy page in the user's language. onCreatePreferences inflates the
 * preference XML into a named preference file and wires each entry to a mail intent, a click
 * listener or tutorial extras. The up button closes the host activity.
 */
package app.scan;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.sync.AppPreferences;
import app.terms.TermsClickListener;
import app.version.VersionClickListener;

import br.gov.tordetra.lince.R;

import java.util.Locale;
import java.util.Objects;

/**
 * Settings screen backed by the app's shared preferences.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Created once per setup so the bind in onStart and the unbind in onStop pass the same connection
     * instance.
     */
    public PrivacyServiceConnection serviceConnection;
    /**
     * Set when the tab service connects and cleared when it disconnects, so it is null before
     * connection, after disconnection, or when newSession fails.
     */
    public CustomTabsSession session;
    /**
     * Created in onAttach, which runs before onCreate and onResume.
     */
    public AppPreferences helper;

    public static final int INITIAL = 0;
    /**
     * Checked against 3 in onResume; any other value recreates the host activity.
     */
    public int state = 3;

    /**
     * Result of the bind in onStart; it stays false when there is no context or binding fails.
     */
    public boolean bound = false;

    @Override
    public final void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Without this, onOptionsItemSelected is never called for the toolbar's up button.
        setHasOptionsMenu(true);

        Activity activity = getActivity();

        // Only hosts that implement ToolbarActivity get the title; any other host keeps its own
        // title and is left as is.
        ToolbarActivity delegate = null;
        if (activity instanceof ToolbarActivity) {
            delegate = (ToolbarActivity) activity;
        }

        if (delegate != null) {
            delegate.setToolbarTitle(getString(R.string.label_settings_condensed));
        }

        // A fresh connection per onCreate; onStart and onStop both read this field.
        serviceConnection = new PrivacyServiceConnection();

        // Fails fast if helper was not created in onAttach before this point.
        Objects.requireNonNull(helper);
        // Resets the flag so that the first onResume does not recreate the host.
        state = 3;
    }

    @Override
    public final void onResume() {
        super.onResume();

        Objects.requireNonNull(helper);
        // recreate rebuilds the host activity and with it this fragment, which runs onCreate again
        // and sets state back to 3.
        if( state != 3 )
            requireActivity().recreate();
    }

    @Override
    public final void onStart() {
        super.onStart();

        // bindCustomTabsService returns whether the bind request was accepted.
        if( getContext() != null )
            bound = CustomTabsClient.bindCustomTabsService( getContext(), "com.android.chrome", serviceConnection );
    }


    public final class PrivacyServiceConnection extends CustomTabsServiceConnection {
        @Override
        public final void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            // Asks the browser process to start early; 0L passes no flags.
            client.warmup(0L);

            Locale locale = Locale.getDefault();
            // With a default locale of pt_BR, getLanguage gives "pt", so the query string becomes
            // "?lang=pt" appended to the policy URL.
            String path = "?lang=" + locale.getLanguage();
            Uri privacyPolicy =
                    Uri.parse(getResources().getString(R.string.privacy_policy_url) + path);

            // newSession with no callback returns null if the service cannot create one, so the
            // prefetch is skipped in that case.
            session = client.newSession(null);
            if (session != null) {
                // Hints that this URL will likely be opened, so the browser can fetch it ahead of
                // time.
                session.mayLaunchUrl(privacyPolicy, null, null);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping the session stops later code from using a dead connection.
            session = null;
        }
    }

    /**
     * Unbinds the tab service, then lets the fragment stop.
     */
    @Override
    public final void onStop() {
        // The connection is null only if onCreate has not run.
        if( serviceConnection != null )
        {
            // unbindService throws when the connection was never bound, for example when there was
            // no context in onStart; any error here is swallowed.
            try
            {
                Context ctx = getActivity();
                if( ctx != null )
                {
                    ctx.unbindService( serviceConnection );
                }
            }
            catch( Throwable e ){}
        }

        // super.onStop runs after unbinding, even if unbinding threw.
        super.onStop();
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceManager manager = getPreferenceManager();
        // The name is set before the XML is inflated so that the inflated preferences read and
        // write the "lince-preferences" file instead of the default one.
        manager.setSharedPreferencesName( "lince-preferences" );

        final Context context = manager.getContext();
        addPreferencesFromResource( R.xml.main_preferences );

        //Set application feedback email
        final String FEEDBACK_BUTTON_KEY = "preference_screen_report_issue", APP_VERSION = "2.3.6";
        // findPreference returns null when the key is absent from the XML, so each entry below is
        // guarded separately.
        Preference feedbackButton = manager.findPreference( FEEDBACK_BUTTON_KEY );
        if( feedbackButton != null ){
            Intent openSendTo = new Intent(Intent.ACTION_SENDTO);

            String address = getString( R.string.email_address_sac );

            openSendTo.setData(Uri.parse("mailto:"));
            openSendTo.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
            openSendTo.putExtra(Intent.EXTRA_SUBJECT, getString( R.string.email_subject_reading_problem ));
            openSendTo.addFlags( Intent.FLAG_ACTIVITY_NEW_DOCUMENT );

            String text = getResources().getString(R.string.email_message_reading_problem, Build.MANUFACTURER,
                                                                                Build.MODEL,
                                                                                Build.VERSION.RELEASE,
                                                                                Build.VERSION.SDK_INT,
                                                                                APP_VERSION,
                                                                                77);
            openSendTo.putExtra(Intent.EXTRA_TEXT, text);

            // With an intent attached, tapping the entry launches the composer directly; no click
            // listener is needed.
            feedbackButton.setIntent( openSendTo );
        }

        Preference rateButton = manager.findPreference( "preference_screen_user_rating" );
        if( rateButton != null )
        {
            // The lambda captures context from the preference manager. Returning true marks the
            // click as handled.
            rateButton.setOnPreferenceClickListener( preference -> {
                // Opens the store page, or its web page when no app handles market: links.
                Intent rateIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + context.getPackageName() ) );
                try {
                    startActivity( rateIntent );
                } catch( ActivityNotFoundException e ) {
                    // Fallback web URL built from the same package name.
                    startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "http://play.google.com/store/apps/details?id=" + context.getPackageName() ) ) );
                }
                return true;
            } );
        }

        // The app version entry; below it also gets the installed version name.
        Preference versionButton = manager.findPreference( "preference_app_version" );
        if( versionButton != null )
        {
            // Both listeners receive this fragment and the preference manager's context.
            versionButton.setOnPreferenceClickListener( new VersionClickListener( this, context ) );
        }

        Preference termsOfService = manager.findPreference( "preference_screen_terms_of_service" );
        if( termsOfService != null )
        {
            termsOfService.setOnPreferenceClickListener( new TermsClickListener( this, context ) );
        }

        try
        {
            // Flag 0 requests only the basic package info; versionName is what the summary shows.
            String version = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionName;
            if( versionButton != null )
            {
                // versionButton can be null here even when the lookup succeeds, so the summary is
                // guarded again.
                versionButton.setSummary( version );
            }
        }
        catch( PackageManager.NameNotFoundException e )
        {
            // The lookup targets this app's own package. If it fails, the error is only logged and
            // the summary keeps its XML value.
            e.printStackTrace();
        }

        Preference aboutButton = manager.findPreference("preference_screen_about");
        if (aboutButton != null) {
            // getIntent returns the intent declared in the XML for this entry. Adding extras to it
            // changes what a tap launches; an entry with no intent is left untouched.
            Intent intent = aboutButton.getIntent();
            if (intent != null) {
                // Unlike the scanner's tips launch, both settings entries request a toolbar in the
                // tutorial.
                intent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.show_toolbar", true);
                intent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.titles_id",
                                R.array.first_time_tutorial_titles);
                intent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.descriptions_id",
                                R.array.first_time_tutorial_descriptions);
                intent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.icons_id",
                                R.array.first_time_tutorial_icons);
                intent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.ok_button_visibility",
                                R.array.first_time_tutorial_ok_button);
                intent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.tutorial_intent_origin",
                                "FIRST_TUTORIAL");
            }
        }

        Preference aboutScannerButton = manager.findPreference( "preference_screen_reading_tips" );
        if( aboutScannerButton != null )
        {
            Intent aboutIntent = aboutScannerButton.getIntent();
            if( aboutIntent != null )
            {
                // Same extras as the scanner's tips tutorial, plus show_toolbar, so both places
                // show the same pages.
                aboutIntent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.show_toolbar", true);
                aboutIntent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.titles_id",
                                     R.array.scanning_tips_titles);
                aboutIntent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.descriptions_id",
                                     R.array.scanning_tips_descriptions);
                aboutIntent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.icons_id",
                                     R.array.scanning_tips_icons);
                aboutIntent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.titles_try_again",
                                     R.array.scanning_tips_try_again);
                aboutIntent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.ok_button_visibility",
                                     R.array.scanning_tips_try_again_button);
                aboutIntent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.extra_button_text",
                                     R.array.scanning_tips_extra_button);
                aboutIntent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.tutorial_intent_origin",
                                     "HELP_TO_READ_TUTORIAL");

                // The same reading-problem e-mail as in the scanner, built here with the manager's
                // context.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

                final String address = getString( R.string.email_address_sac ),
                NEW_APP_VERSION = "2.3.6";

                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString( R.string.email_subject_reading_problem ));

                final String text = getResources().getString(R.string.email_message_reading_problem, Build.MANUFACTURER,
                        Build.MODEL,
                        Build.VERSION.RELEASE,
                        Build.VERSION.SDK_INT,
                        NEW_APP_VERSION,
                        77);
                emailIntent.putExtra(Intent.EXTRA_TEXT, text);
                emailIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_DOCUMENT );


                PendingIntent p;
                // FLAG_IMMUTABLE is only available from API 23. Request code 0 with
                // FLAG_UPDATE_CURRENT means an equal SENDTO intent already wrapped elsewhere in
                // the app shares this token and gets these extras.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                {
                    p = PendingIntent.getActivity(context, 0, emailIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }
                else
                {
                    p = PendingIntent.getActivity(context, 0, emailIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT );
                }

                // The tutorial receives the PendingIntent, not the mail intent, so it can trigger
                // the e-mail without rebuilding it.
                aboutIntent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.extra_intent", p);
            }



        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        // helper is created here; onCreate and onResume depend on it being non-null.
        helper = new AppPreferences( context );
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's up button; it closes the host activity rather than
        // navigating within it.
        if( item.getItemId() == android.R.id.home )
        {
            Activity activity = getActivity();
            if( activity != null )
            {
                activity.finish();
            }

            return true;
        }

        // Returning false for any other item lets the host or other fragments handle it.
        return false;
    }
}
