/*
 * Displays a scanned QR code's data against its template: the owner name, the template name, a
 * photo sized to the template's aspect ratio, and the visible field values in a RecyclerView. Both
 * onResume and onNewIntent read the "data" and "template" parcelable extras and pass them to
 * showTemplateDetails. A bottom feedback panel moves through three steps set by showFeedbackStep.
 * The pending flags from those steps decide which of rateApp or sendFeedbackEmail runs unconfirmed
 * in onStop. onResume uses scan statistics kept in preferences to decide whether to slide the
 * panel in, and it counts each invitation it makes.
 */
package br.gov.tordetra.lince.viewcontroller;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.scan.ActionClickListener;
import app.scan.BaseActivity;
import app.scan.CloseClickListener;
import app.scan.FeedbackClickListener;
import app.scan.LinkClickListener;
import androidx.core.app.NavUtils;
import app.sync.AppPreferences;
import app.sync.DialogHelper;
import app.ui.FieldListAdapter;

import androidx.appcompat.app.ActionBar;

import br.gov.tordetra.lince.R;
import br.gov.tordetra.lince.reader.decoder.QRCodeData;
import br.gov.tordetra.lince.reader.entity.Field;
import br.gov.tordetra.lince.reader.entity.Template;

import android.transition.TransitionManager;

import java.util.Date;

/**
 * UI for viewing details of a person.
 */
public class PersonDetailActivity extends BaseActivity {

    public static final int DEFAULT_VALUE = 0;

    public FieldListAdapter fieldAdapter;
    public TextView clientName;
    public TextView templateName;
    /**
     * Set in onResume from the current intent, and read when the info menu item is chosen.
     */
    public QRCodeData qrCodeData;
    public Template template;
    public ViewGroup feedbackPanel;
    public TextView feedbackTitle;
    public Button positiveButton;
    public Button negativeButton;
    public AppPreferences settingsStore;
    /**
     * The three step listeners are built once in onCreate. showFeedbackStep later attaches one of
     * them to both panel buttons.
     */
    public FeedbackClickListener feedbackStep1Listener = null;
    public LinkClickListener feedbackStep2Listener = null;
    public CloseClickListener feedbackStep3Listener = null;
    /**
     * Set to true only while step 2 is shown, as feedbackRatePending is only while step 3 is
     * shown. Step 1 clears both, so at most one is true at a time.
     */
    public boolean feedbackEmailPending = false;
    public boolean feedbackRatePending = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        super.setSupportActionBar(toolbar);

        ActionBar toolbarActionBar = getSupportActionBar();
        if (toolbarActionBar != null) {
            // Showing the back button in action bar
            toolbarActionBar.setDisplayHomeAsUpEnabled(true);
        }
        clientName = findViewById(R.id.client_name);
        templateName = findViewById(R.id.template_name);
        RecyclerView fieldContainer = findViewById(R.id.fieldContainer);
        fieldAdapter = new FieldListAdapter();
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        fieldContainer.setAdapter(fieldAdapter);
        fieldContainer.setLayoutManager(layoutManager);
        fieldContainer.setNestedScrollingEnabled(false);
        fieldContainer.setFocusable(false);
        fieldContainer.setFocusableInTouchMode(false);

        // Must exist before onResume, which reads the scan statistics and invitation count through
        // it.
        settingsStore = new AppPreferences(this);

        feedbackPanel = findViewById(R.id.feedback_panel);
        feedbackTitle = feedbackPanel.findViewById(R.id.feedback_title);
        positiveButton = feedbackPanel.findViewById(R.id.feedback_bt_positive);
        negativeButton = feedbackPanel.findViewById(R.id.feedback_bt_negative);

        ImageButton dismissButton = feedbackPanel.findViewById(R.id.feedback_bt_dismiss);
        dismissButton.setOnClickListener(new ActionClickListener(this, 0));

        // Built here because showFeedbackStep, first called from onResume, attaches these
        // listeners and needs them to be non-null.
        feedbackStep1Listener = new FeedbackClickListener(this);
        feedbackStep2Listener = new LinkClickListener(this, 1);
        feedbackStep3Listener = new CloseClickListener(this, 1);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resource file
        getMenuInflater().inflate(R.menu.person_detail_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that the onResume that follows reads the new extras and
        // refreshes qrCodeData and template.
        setIntent(intent);

        Intent data = getIntent();
        if (data != null) {
            // Details are redrawn only when a template came with the intent; a missing template
            // leaves the old screen as it is.
            QRCodeData qrCodeData = data.getParcelableExtra("data");
            Template template = data.getParcelableExtra("template");
            if (template != null) {
                showTemplateDetails(qrCodeData, template);
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:     // When user presses the back button
                // Resolved from the activity's declared parent; with no parent declared, pressing
                // up throws instead of navigating.
                Intent parentActivityIntent = NavUtils.getParentActivityIntent(this);

                if (parentActivityIntent == null) {
                    throw new IllegalArgumentException("Activity "
                            + this.getClass().getSimpleName() + " does not have a parent activity name specified."
                            + " (Did you forget to add the android.support.PARENT_ACTIVITY <meta-data> "
                            + " element in your manifest?)");
                } else {
                    this.navigateUpTo(parentActivityIntent);
                }
                return true;
            case R.id.menu_info:    // When user presses the info button for the template
                if (this.template != null) {
                    Intent intent = new Intent(this, TemplateDetailActivity.class);
                    // The template id is passed as a primitive long extra, and the QR values array
                    // is added only when an id exists. TemplateDetailActivity is started even when
                    // the id is null.
                    Long id = this.template.getId();
                    if (id != null) {
                        intent.putExtra("br.gov.tordetra.lince.viewcontroller.TemplateDetailActivity_TEMPLATE_ID", (long) id);
                        if (this.qrCodeData != null && this.qrCodeData.getValues() != null) {
                            intent.putExtra("br.gov.tordetra.lince.viewcontroller.TemplateDetailActivity_QR_CODE_DATA_VALUES", this.qrCodeData.getValues().toArray());
                        }
                    }
                    this.startActivity(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Get QRC data from the scanner activity intent and display on views
        Intent data = getIntent();

        // Revocation only adds a dialog; the template details are still shown below it.
        if (data != null) {
            QRCodeData qrCodeData = data.getParcelableExtra("data");
            this.qrCodeData = qrCodeData;
            Date revokedAt = qrCodeData.getRevokedAt();
            Template template = data.getParcelableExtra("template");
            this.template = template;

            if (revokedAt != null) {
                DialogHelper.showDialog(
                        getString(R.string.qrcode_revoked_title), getString(R.string.qrcode_revoked),
                        null, this);
            }
            if (template != null) {
                showTemplateDetails(qrCodeData, template);
            }
        }

        // Each resume hides the panel without animation and resets it to step 1, so any invitation
        // always starts from the first question.
        updateFeedbackPanel(false, true);
        showFeedbackStep(1);

        // Invite for feedback only when online, with a good scan history, and at growing intervals
        int success = settingsStore.preferences.getInt("SuccessCount", 0);
        int total = success + settingsStore.preferences.getInt("UnSuccessCount", 0);
        float successRate = 0;
        if (total != 0) {
            successRate = (float) success/total;
        }
        float averageDuration = 0;
        if (total != 0) {
            // The total read time is divided by the number of successes. With a total but no
            // successes this becomes infinity or NaN, which fails the below-10000 check.
            averageDuration = (float) settingsStore.preferences.getLong("TotalReadTime", 0)/success;
        } else {
            // With no scan history, the maximum float makes the duration check fail, so no
            // invitation appears.
            averageDuration = Float.MAX_VALUE;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        boolean hasActiveNetwork = false;
        if (connectivityManager != null) {
            activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                hasActiveNetwork = activeNetwork.isConnectedOrConnecting();
            }
        }
        int timesInvited = settingsStore.preferences.getInt("TimesPresentedInvitation", 0);
        // The required total grows with each invitation. Zero invitations need total > 5; one
        // needs (1+2)² + 5 = 14, so total > 14; two need 16 + 5, so total > 21; three need 25 + 5,
        // so total > 30.
        int neededSuccess = timesInvited != 0 ? (int) Math.pow(timesInvited + 2, 2) : 0;

        // All six checks must hold: an active or connecting network, FeedbackShouldShow (true when
        // unset), enough scans for the invitation count, success above 83 percent, a last read
        // time under 15000, and an average under 10000.
        if (hasActiveNetwork && settingsStore.preferences.getBoolean("FeedbackShouldShow", true) && total > neededSuccess + 5 &&
                successRate > 0.83f && settingsStore.preferences.getLong("LastReadTime", 0) < 15000 && averageDuration < 10000) {
            // Slides the panel in, animated, 2000 ms later. The counter below is increased right
            // away, not when the panel appears.
            new Handler().postDelayed(() -> updateFeedbackPanel(true, false), 2000);
            int timesPresented = settingsStore.preferences.getInt("TimesPresentedInvitation", 0);
            SharedPreferences.Editor editor = settingsStore.preferences.edit();
            editor.putInt("TimesPresentedInvitation", timesPresented + 1);
            editor.apply();
        }
    }

    @Override
    public final void onPause() {
        // Snaps the panel hidden before the activity leaves the foreground, so it is never shown
        // half-animated on return.
        updateFeedbackPanel(false, true);
        super.onPause();
    }

    @Override
    public final void onStop() {
        // Leaving during step 3 records the rating as declined through rateApp(false). Leaving
        // during step 2 only hides the panel, because sendFeedbackEmail(false) opens no mail app.
        if (feedbackRatePending) {
            rateApp(false);
        } else if (feedbackEmailPending) {
            sendFeedbackEmail(false);
        }
        super.onStop();
    }

    /**
     * show=true sets the bottom margin to 0, otherwise to feedback_panel_margin. force skips the
     * animated transition. Existing layout params must be MarginLayoutParams; new ones are made
     * only when none are set.
     */
    public final void updateFeedbackPanel(boolean show, boolean force) {
        if (!force) {
            // Animates the margin change made by setLayoutParams at the end of this method.
            TransitionManager.beginDelayedTransition(feedbackPanel, null);
        }
        // getDimension returns pixels as a float, and the cast truncates it.
        int marginBottom = (int) getResources().getDimension(R.dimen.feedback_panel_margin);
        int height = (int) getResources().getDimension(R.dimen.feedback_panel_height);
        ViewGroup.MarginLayoutParams params;
        if (feedbackPanel.getLayoutParams() != null) {
            params = (ViewGroup.MarginLayoutParams) feedbackPanel.getLayoutParams();
        } else {
            params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
        if (show) {
            params.bottomMargin = 0;
        } else {
            params.bottomMargin = marginBottom;
        }
        feedbackPanel.setLayoutParams(params);
    }

    /**
     * Each case sets the texts, the pending flags and one shared listener for both buttons. An
     * unknown number starts the transition but changes nothing.
     */
    public final void showFeedbackStep(int stepNumber) {
        TransitionManager.beginDelayedTransition(feedbackPanel, null);
        switch (stepNumber) {
            case 1:
                feedbackEmailPending = false;
                feedbackRatePending = false;
                feedbackTitle.setText(R.string.feedback_title_1);
                positiveButton.setText(R.string.feedback_positive_1);
                negativeButton.setText(R.string.feedback_negative_1);
                positiveButton.setOnClickListener(feedbackStep1Listener);
                negativeButton.setOnClickListener(feedbackStep1Listener);
                break;
            case 2:
                feedbackEmailPending = true;
                feedbackRatePending = false;
                feedbackTitle.setText(R.string.feedback_title_2);
                positiveButton.setText(R.string.feedback_positive_2);
                negativeButton.setText(R.string.feedback_negative_2);
                positiveButton.setOnClickListener(feedbackStep2Listener);
                negativeButton.setOnClickListener(feedbackStep2Listener);
                break;
            case 3:
                feedbackEmailPending = false;
                feedbackRatePending = true;
                feedbackTitle.setText(R.string.feedback_title_3);
                positiveButton.setText(R.string.feedback_positive_3);
                negativeButton.setText(R.string.feedback_negative_3);
                positiveButton.setOnClickListener(feedbackStep3Listener);
                negativeButton.setOnClickListener(feedbackStep3Listener);
                break;
            default:
        }
    }

    public final void sendFeedbackEmail(boolean confirmed) {
        // The panel slides out animated whether or not the user confirmed.
        updateFeedbackPanel(false, false);
        if (confirmed) {
            // ACTION_SENDTO with a bare mailto: data URI; the recipient, subject and body come
            // from string resources through the extras.
            Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
            mailIntent.setData(Uri.parse("mailto:"));
            mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email_address_sac)});
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject_feedback));
            mailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.email_message_feedback));
            mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            startActivity(mailIntent);
        }
    }

    public final void rateApp(boolean confirmed) {
        updateFeedbackPanel(false, false);
        if (confirmed) {
            // The choice is stored in both branches: true when confirmed, false when declined or
            // when the activity stops during step 3.
            settingsStore.setFeedbackRatingChosen(true);
            final String appPackageName = getPackageName();
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            // Tries the store app's market: URI first. If no activity handles it, the
            // ActivityNotFoundException is caught and the web store page for the same package
            // opens instead.
            try {
                startActivity(rateIntent);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        } else {
            settingsStore.setFeedbackRatingChosen(false);
        }
    }

    public final void showTemplateDetails(QRCodeData qrCodeData, Template template) {
        String nameText = template.getName();
        if (template.getOwner() != null) {
            clientName.setText(template.getOwner().getName());
        }
        // Only a sandbox value equal to Boolean.TRUE adds the " (teste)" suffix; null counts as
        // not a test.
        boolean isTest = Boolean.TRUE == template.getSandbox();
        if (isTest) {
            nameText += " (teste)";
        }

        templateName.setText(nameText);

        ImageView personPhotoView = findViewById(R.id.person_picture);

        Bitmap personPhoto = qrCodeData.getImage();
        if (personPhoto != null) {
            float widthRatio;
            // Defaults to a 3:4 width-to-height ratio unless the template gives both ratio values.
            // In that case both are taken from the template.
            float heightRatio = 4;
            if (template.getImage() != null && template.getImage().getRatio() != null &&
                    template.getImage().getRatio().getWidth() != null && template.getImage().getRatio().getHeight() != null) {
                widthRatio = template.getImage().getRatio().getWidth();
                heightRatio = template.getImage().getRatio().getHeight();
            } else {
                widthRatio = 3;
            }
            float aspectRatio = widthRatio/heightRatio;

            int borderSize = getResources().getDimensionPixelSize(R.dimen.photo_border_size);
            int imageHeight = getResources().getDimensionPixelSize(R.dimen.photo_height);
            int heightWithoutBorder = imageHeight - borderSize;
            // Scale the width from the photo height without the border, then add the border back
            int widthAdjusted = Math.round((heightWithoutBorder) * aspectRatio) + borderSize;
            // The existing layout params object is changed in place, so this relies on the view
            // already having params.
            ViewGroup.LayoutParams layoutParams = personPhotoView.getLayoutParams();
            layoutParams.width = widthAdjusted;
            layoutParams.height = imageHeight;

            personPhotoView.setImageBitmap(qrCodeData.getImage());
            personPhotoView.setVisibility(View.VISIBLE);
        } else {
            personPhotoView.setVisibility(View.GONE);
        }

        String[] fieldValues = null;
        if (qrCodeData.getValues() != null) {
            fieldValues = qrCodeData.getValues().toArray(new String[0]);
        }

        // Show only the visible fields, and only when every field has a value
        FieldListAdapter adapter = this.fieldAdapter;
        // The adapter is emptied first, so missing values or a count mismatch leaves an empty list
        // with a null template.
        adapter.fields.clear();
        adapter.values.clear();
        adapter.template = null;
        // Fields and values are paired by index, so their counts must match. Example: 4 fields
        // with 4 values, one of them hidden, gives 3 rows.
        if (fieldValues != null && template.getFields() != null && template.getFields().size() == fieldValues.length) {
            for (int i = 0; i < template.getFields().size(); i++) {
                Field field = template.getFields().get(i);
                if (!Boolean.TRUE.equals(field.getHidden())) {
                    adapter.fields.add(field);
                    adapter.values.add(fieldValues[i]);
                }
            }
            adapter.template = template;
        }
        adapter.notifyDataSetChanged();

    }
}
