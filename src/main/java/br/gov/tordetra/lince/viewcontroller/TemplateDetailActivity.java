/*
 * Shows one template's name, owner, description and an optional external-link button, using the
 * template id and an array of scanned QR values carried by the launching intent. Both onCreate and
 * onNewIntent store those two extras in fields and then call loadTemplate. loadTemplate looks the
 * template up through the TemplateManager singleton and fills the views that onCreate found. For
 * two specific template names, the first QR value is appended to the external link and also handed
 * to the click listener.
 */
package br.gov.tordetra.lince.viewcontroller;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.scan.BaseActivity;
import app.scan.LicensePlateLinkListener;
import app.sync.TemplateManager;

import br.gov.tordetra.lince.R;
import br.gov.tordetra.lince.reader.entity.Owner;
import br.gov.tordetra.lince.reader.entity.Template;

public class TemplateDetailActivity extends BaseActivity {
    private final static String QR_CODE_DATA_VALUES = "br.gov.tordetra.lince.viewcontroller.TemplateDetailActivity_QR_CODE_DATA_VALUES";
    private final static String TEMPLATE_ID = "br.gov.tordetra.lince.viewcontroller.TemplateDetailActivity_TEMPLATE_ID";
    public final static int DEFAULT_FLAG = 0;

    public TextView nameView;
    public TextView ownerView;
    public TextView descriptionView;
    public Button accessButton;

    public long templateId;

    public Object[] qrCodeValues;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_template_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        this.nameView = findViewById(R.id.document_name);
        this.ownerView = findViewById(R.id.document_owner_name);
        this.descriptionView = findViewById(R.id.document_description);
        this.accessButton = findViewById(R.id.bt_access_document_info);

        Intent intent = getIntent();
        if(intent != null) {
            // A missing id extra yields 0, which loadTemplate treats as nothing to show and
            // returns early.
            this.templateId = intent.getLongExtra(TEMPLATE_ID, 0);

            try {
                // Any failure in this block, such as absent extras or a value that is not an
                // Object[], is swallowed and leaves qrCodeValues as it was, which is null on a
                // fresh creation.
                Object qrValues = intent.getExtras().get(QR_CODE_DATA_VALUES);
                if(qrValues != null) {
                    this.qrCodeValues = (Object[]) intent.getExtras().get(QR_CODE_DATA_VALUES);
                }
            } catch (Exception ex) { }

        }

        this.loadTemplate();
    }

    public final void loadTemplate() {
        if(this.templateId == 0) return;

        // A null result, for an unknown id, leaves every view as the layout inflated it.
        Template template = TemplateManager.Companion.getInstance().findTemplate(getApplicationContext(), this.templateId);

        if(template != null) {
            this.nameView.setText(template.getName());
            Owner owner = template.getOwner();
            // A template without an owner shows an empty owner line instead of failing.
            this.ownerView.setText(
                    owner != null ? template.getOwner().getName() : ""
            );
            this.descriptionView.setText(template.getDescription());
            this.accessButton.setText(template.getExternalLinkDescription());

            // The button is shown only for a non-empty link and hidden otherwise, so after
            // onNewIntent a previous template's link cannot stay visible.
            if(template.getExternalLink() != null && !template.getExternalLink().isEmpty()){
                String qrCodeValue = "";
                // The scanned value is used only for these two names and only when a first element
                // exists. For example, link "base/" and value "ABC1D23" give "base/ABC1D23".
                if (("Placa Veicular".equals(template.getName())
                        || "PLACA-VEICULAR-HOM".equals(template.getName()))
                        && (qrCodeValues != null && qrCodeValues.length > 0 && qrCodeValues[0] != null))
                    qrCodeValue = qrCodeValues[0].toString();

                // For every other template qrCodeValue stays "", so the link is used unchanged.
                String externalLink = template.getExternalLink() + qrCodeValue;
                this.accessButton.setVisibility(View.VISIBLE);
                this.accessButton.setOnClickListener(new LicensePlateLinkListener(this, qrCodeValue, externalLink));
            }else{
                this.accessButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(intent != null) {
            this.templateId = intent.getLongExtra(TEMPLATE_ID, 0);
            // An intent without this extra sets the field to null, which drops the values of the
            // earlier intent.
            this.qrCodeValues = (Object[]) intent.getSerializableExtra(QR_CODE_DATA_VALUES);
        }

        this.loadTemplate();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up arrow closes the activity instead of navigating to a parent.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
