/*
 * Stand-in for the browser's custom tabs service (the phone's browser app, which isn't on the JVM): the service that
 * the app binds with CustomTabsClient.bindCustomTabsService(context, "com.android.chrome", ...). It accepts what the
 * app asks of it (warm-up, a session, a page to prefetch) and remembers the prefetched page; it renders nothing.
 * install() makes Robolectric hand it to the app's bindService, as the phone would; a device without it has no tab
 * service and the bind fails.
 */
package browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.List;

public class TabServiceStandIn extends CustomTabsService {
    /** The last page the app asked the browser to prefetch. */
    public static volatile Uri prefetched;

    /** Installs the browser's tab service on the device of this application, or, with false, leaves it without one. */
    public static void install(Application app, boolean present) {
        Intent bind = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("com.android.chrome");
        if (present) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName("com.android.chrome", TabServiceStandIn.class.getName()), new TabServiceStandIn().onBind(bind));
        } else {
            shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        }
    }

    @Override
    protected boolean warmup(long flags) {
        return true;
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken session) {
        return true;
    }

    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken session, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
        prefetched = url;
        return true;
    }

    @Override
    protected Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken session, Bundle bundle) {
        return true;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken session, Uri postMessageOrigin) {
        return false;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken session, String message, Bundle extras) {
        return CustomTabsService.RESULT_FAILURE_DISALLOWED;
    }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken session, int relation, Uri origin, Bundle extras) {
        return false;
    }

    @Override
    protected boolean receiveFile(CustomTabsSessionToken session, Uri uri, int purpose, Bundle extras) {
        return false;
    }
}
