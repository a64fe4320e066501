package app.scan;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.MenuItem;

import androidx.preference.Preference;

import app.browser.TabClient;
import app.browser.TabServiceConnection;
import app.browser.TabSession;
import app.common.ActionWrapper;
import app.sync.AppPreferences;
import app.terms.TermsClickListener;
import app.version.VersionClickListener;

import br.gov.tordetra.lince.R;

import java.util.Locale;
import java.util.Objects;

/**
 * Settings screen backed by the app's shared preferences.
 */
public class SettingsFragment extends androidx.preference.b_2 {
    /**
     * Created once per setup so the bind in N and the unbind in O pass the same connection
     * instance.
     */
    public PrivacyServiceConnection serviceConnection;
    /**
     * Set when the tab service connects and cleared on disconnect; it stays null if newSession
     * returns null.
     */
    public TabSession session;
    public AppPreferences helper;

    public static final int INITIAL = 0;
    /**
     * Checked against 3 in L; any other value recreates the host activity.
     */
    public int state = 3;

    /**
     * Result of the bind in N; it stays false when there is no context or binding fails.
     */
    public boolean bound = false;

    /**
     * Titles the toolbar only when the host is a ToolbarActivity; other hosts keep their own
     * title.
     */
    @Override
    public final void C(Bundle savedInstance) {
        super.C(savedInstance);

        f0();

        Activity activity = i();

        ToolbarActivity delegate = null;
        if (activity instanceof ToolbarActivity) {
            delegate = (ToolbarActivity) activity;
        }

        if (delegate != null) {
            delegate.setToolbarTitle(t(R.string.label_settings_condensed));
        }

        serviceConnection = new PrivacyServiceConnection();

        // Fails fast if helper was not created in B before this point.
        Objects.requireNonNull(helper);
        state = 3;
    }

    @Override
    public final void L() {
        this.P = true;

        Objects.requireNonNull(helper);
        // Any state other than 3 rebuilds the activity so the screen is drawn again.
        if( state != 3 )
            X().recreate();
    }

    @Override
    public final void N() {
        this.P = true;

        // Puts this fragment in two slots of the preference manager; O sets both back to null so
        // the manager keeps no reference to it.
        androidx.preference.e manager = h0;
        manager.h = this;
        manager.i = this;

        // Binds only when a context is available; the outcome is kept in bound.
        if( k() != null )
            bound = TabClient.bind( k(), serviceConnection );
    }


    /**
     * Warms up the tab service and prefetches the privacy policy page in the device language.
     */
    public final class PrivacyServiceConnection extends TabServiceConnection {
        @Override
        public final void onCustomTabsServiceConnected(TabClient client) {
            // A failed warmup is ignored; the session is still created below.
            try {
                client.service.warmup();
            } catch (RemoteException e) {
                // Nothing else to do here.
            }

            Locale locale = Locale.getDefault();
            // Example: a Portuguese default locale gives a URL ending in ?lang=pt, so the base URL
            // must not already carry a query.
            String path = "?lang=" + locale.getLanguage();
            Uri privacyPolicy =
                    Uri.parse(s().getString(R.string.privacy_policy_url) + path);

            session = client.newSession();
            // newSession can return null; in that case nothing is prefetched.
            if (session != null) {
                session.mayLaunchUrl(privacyPolicy);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The session belongs to the lost connection, so it is discarded.
            session = null;
        }
    }

    /**
     * Unbinds the tab service, then clears the manager slots set in N.
     */
    @Override
    public final void O() {
        if( serviceConnection != null )
        {
            // unbindService throws when the connection was never bound, for example when there was
            // no context in N; any error here is swallowed.
            try
            {
                Context ctx = i();
                if( ctx != null )
                {
                    ctx.unbindService( serviceConnection );
                }
            }
            catch( Throwable e ){}
        }

        this.P = true;

        androidx.preference.e manager = h0;
        manager.h = null;
        manager.i = null;
    }

    /**
     * Builds the settings from the lince-preferences file and wires intents and listeners onto
     * known keys. Every lookup is null-checked, so a key missing from the XML is skipped.
     */
    @Override
    public final void l0() {
        androidx.preference.e manager = h0;
        // Selects the preference file before any item is looked up.
        manager.d( "lince-preferences" );

        final Context context = manager.a;
        k0( R.xml.main_preferences );

        //Set application feedback email
        final String FEEDBACK_BUTTON_KEY = "preference_screen_report_issue", APP_VERSION = "2.3.6";
        Preference feedbackButton = manager.a( FEEDBACK_BUTTON_KEY );
        if( feedbackButton != null ){
            Intent openSendTo = new Intent(Intent.ACTION_SENDTO);

            String address = t( R.string.email_address_sac );

            openSendTo.setData(Uri.parse("mailto:"));
            openSendTo.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
            openSendTo.putExtra(Intent.EXTRA_SUBJECT, t( R.string.email_subject_reading_problem ));
            // NEW_DOCUMENT opens the mail composer as its own document rather than on top of this
            // task.
            openSendTo.addFlags( Intent.FLAG_ACTIVITY_NEW_DOCUMENT );

            // Arguments in order: manufacturer, model, release, SDK level, app version, then 77;
            // the string resource must take six arguments in that order.
            String text = s().getString(R.string.email_message_reading_problem, Build.MANUFACTURER,
                                                                                Build.MODEL,
                                                                                Build.VERSION.RELEASE,
                                                                                Build.VERSION.SDK_INT,
                                                                                APP_VERSION,
                                                                                77);
            openSendTo.putExtra(Intent.EXTRA_TEXT, text);

            feedbackButton.m = openSendTo;
        }

        Preference rateButton = manager.a( "preference_screen_user_rating" );
        if( rateButton != null )
        {
            rateButton.e = new ActionWrapper( this, 7 );
        }

        // Despite the variable name, this is the app version entry; below it also gets the
        // installed version name.
        Preference logoutbutton = manager.a( "preference_app_version" );
        if( logoutbutton != null )
        {
            logoutbutton.e = new VersionClickListener( this, context );
        }

        Preference termsOfService = manager.a( "preference_screen_terms_of_service" );
        if( termsOfService != null )
        {
            termsOfService.e = new TermsClickListener( this, context );
        }

        try
        {
            // Looks up this app's own package, so NameNotFoundException is not expected; it is
            // only logged.
            String version = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionName;
            if( logoutbutton != null )
            {
                logoutbutton.H( version );
            }
        }
        catch( PackageManager.NameNotFoundException e )
        {
            e.printStackTrace();
        }

        Preference aboutButton = manager.a("preference_screen_about");
        if (aboutButton != null) {
            // Extras are added only when the XML declares an intent for this entry; they make the
            // tutorial show the first-time pages with a toolbar.
            Intent intent = aboutButton.m;
            if (intent != null) {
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

        Preference aboutScannerButton = manager.a( "preference_screen_reading_tips" );
        if( aboutScannerButton != null )
        {
            // Same tutorial extras as the scanner's tips button in ActionClickListener, plus a
            // PendingIntent that composes a reading-problem mail.
            Intent aboutIntent = aboutScannerButton.m;
            if( aboutIntent != null )
            {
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

                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

                final String address = t( R.string.email_address_sac ),
                NEW_APP_VERSION = "2.3.6";

                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, t( R.string.email_subject_reading_problem ));

                final String text = s().getString(R.string.email_message_reading_problem, Build.MANUFACTURER,
                        Build.MODEL,
                        Build.VERSION.RELEASE,
                        Build.VERSION.SDK_INT,
                        NEW_APP_VERSION,
                        77);
                emailIntent.putExtra(Intent.EXTRA_TEXT, text);
                emailIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_DOCUMENT );


                // FLAG_IMMUTABLE exists only from API 23 (M), so older levels get a mutable
                // PendingIntent. With request code 0 and FLAG_UPDATE_CURRENT, every call maps to
                // one PendingIntent and overwrites its extras.
                PendingIntent p;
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

                aboutIntent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.extra_intent", p);
            }



        }
    }

    @Override
    public final void B(Context context) {
        super.B(context);

        // helper is created here; C and L depend on it being non-null.
        helper = new AppPreferences( context );
    }

    @Override
    public final boolean J(MenuItem item) {
        // Only the Up button is handled, by finishing the activity; other items return false and
        // are left to other handlers.
        if( item.getItemId() == android.R.id.home )
        {
            Activity activity = i();
            if( activity != null )
            {
                activity.finish();
            }

            return true;
        }

        return false;
    }
}
