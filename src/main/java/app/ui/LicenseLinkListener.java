/*
 * When a view is clicked, opens a license's URL through an ACTION_VIEW intent, starting the
 * activity from the context of the parent view group given at construction.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import licenses.License;

public final class LicenseLinkListener implements View.OnClickListener {
    
    public final License license;
    public final ViewGroup parent;
    
    public LicenseLinkListener(final License license, final ViewGroup parent) {
        this.license = license;
        this.parent = parent;
    }
    
    @Override
    public final void onClick(final View clicked) {
        final License license = this.license;
        final ViewGroup parent = this.parent;
    
        final Intent openWebBrowserIntent = new Intent(Intent.ACTION_VIEW);
        // The URL is parsed as it is; LicenseListAdapter only attaches this listener when the URL
        // is non-blank.
        openWebBrowserIntent.setData(Uri.parse(license.url));
        
        final Context context = parent.getContext();
        context.startActivity(openWebBrowserIntent);
    }
}
