/*
 * Click handler that opens a URL in whatever app handles ACTION_VIEW for it, first logging a
 * Firebase Analytics event when the license plate is not empty.
 */
package app.scan;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import br.gov.tordetra.lince.viewcontroller.TemplateDetailActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Objects;

public final class LicensePlateLinkListener implements View.OnClickListener {
    public final TemplateDetailActivity activity;
    public final String plate;
    public final String url;

    public LicensePlateLinkListener(TemplateDetailActivity activity, String plate, String url) {
        this.activity = activity;
        this.plate = plate;
        this.url = url;
    }

    @Override
    public final void onClick(View view) {
        TemplateDetailActivity activity = this.activity;
        String plate = this.plate;
        String url = this.url;
        Objects.requireNonNull(activity);
        // An empty plate still opens the link but skips the event; a null plate throws here.
        if (!plate.equals("")) {
            FirebaseAnalytics instance = FirebaseAnalytics.getInstance(activity);
            Bundle bundle = new Bundle();
            bundle.putBoolean("open_url", true);
            instance.logEvent("vio_license_plate_integration", bundle);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // If no app can view the URL, startActivity throws ActivityNotFoundException.
        activity.startActivity(intent);
    }
}
