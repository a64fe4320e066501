/*
 * Hosts a swipeable series of tutorial pages whose content comes from resource arrays named by
 * intent extras. Each page is a TutorialTemplateFragment built from the element at the same index
 * of each array, so the arrays are expected to line up by position. The activity acts as the
 * fragment's listener: the primary and problem buttons send the PendingIntent passed under INTENT
 * or EXTRA_INTENT and then finish the activity. onResume decides from SHOW_TOOLBAR whether a
 * toolbar with an up arrow appears.
 */
package br.gov.tordetra.lince.viewcontroller;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.scan.BaseActivity;

import br.gov.tordetra.lince.R;

import com.google.android.material.tabs.TabLayout;

public class TutorialPagerActivity extends BaseActivity implements TutorialTemplateFragment.TutorialTemplateListener {
    public static final String SHOW_TOOLBAR = "br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.show_toolbar";
    /**
     * The id extras hold resource ids of arrays, and -1 marks one that the caller did not supply.
     */
    public static final String TITLES_ID = "br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.titles_id";
    public static final String DESCRIPTIONS_ID = "br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.descriptions_id";
    public static final String ICONS_ID = "br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.icons_id";
    public static final String TRY_AGAIN_BUTTON_TITLE = "br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.titles_try_again";
    public static final String OK_BUTTON_VISIBILITY = "br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.ok_button_visibility";
    public static final String EXTRA_BUTTON_TITLE = "br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.extra_button_text";
    public static final String TUTORIAL_INTENT_ORIGIN = "br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.tutorial_intent_origin";
    public static final String INTENT = "br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.intent";
    public static final String EXTRA_INTENT = "br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.extra_intent";

    public String[] titles;
    public String[] descriptions;
    public int[] iconResIds;
    public String[] tryAgainTitles;
    public int[] okButtonVisibilities;
    public boolean showToolbar = false;
    public PendingIntent primaryIntent = null;
    public PendingIntent extraIntent = null;
    public String[] extraButtonTexts;
    public String tutorialIntentOrigin;

    public Toolbar toolbar;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial_pager);

        // Cleared first so that any extra missing from this intent leaves its array null.
        this.titles = null;
        this.descriptions = null;
        this.primaryIntent = null;
        this.tryAgainTitles = null;
        this.okButtonVisibilities = null;
        this.extraButtonTexts = null;
        this.extraIntent = null;
        this.tutorialIntentOrigin = null;

        toolbar = findViewById(R.id.toolbar);
        this.showToolbar = false;

        Intent intent = getIntent();
        if(intent != null) {
            this.showToolbar = intent.getBooleanExtra(SHOW_TOOLBAR, false);
            // Each array below is loaded only when its id differs from the -1 default.
            int titlesId = intent.getIntExtra(TITLES_ID, -1);
            int descriptionsId = intent.getIntExtra(DESCRIPTIONS_ID, -1);
            int iconsId = intent.getIntExtra(ICONS_ID, -1);
            int tryAgainTitleId = intent.getIntExtra(TRY_AGAIN_BUTTON_TITLE, -1);
            int okButtonVisibilitiesId = intent.getIntExtra(OK_BUTTON_VISIBILITY, -1);
            int extraButtonId = intent.getIntExtra(EXTRA_BUTTON_TITLE, -1);

            // Titles and descriptions load together; if either id is missing, both stay null and
            // the adapter reports zero pages.
            if(titlesId != -1 && descriptionsId != -1) {
                this.titles = getResources().getStringArray(titlesId);
                this.descriptions = getResources().getStringArray(descriptionsId);
            }

            if(iconsId != -1) {
                // A typed array resolves each entry to a drawable resource id, and an entry
                // without one becomes -1, which the fragment treats as "hide the icon".
                TypedArray icons = getResources().obtainTypedArray(iconsId);
                this.iconResIds = new int[icons.length()];
                for(int i = 0; i < this.iconResIds.length; i++) {
                    this.iconResIds[i] = icons.getResourceId(i, -1);
                }
                // Recycled only after every id has been read, because the TypedArray must not be
                // used after recycle.
                icons.recycle();
            }

            if(tryAgainTitleId != -1) {
                this.tryAgainTitles = getResources().getStringArray(tryAgainTitleId);
            }

            if(okButtonVisibilitiesId != -1) {
                // Each value is compared with View.VISIBLE in the adapter, so 0 (VISIBLE) shows
                // that page's action button and 8 (GONE) hides it.
                this.okButtonVisibilities = getResources().getIntArray(okButtonVisibilitiesId);
            }

            if(extraButtonId != -1) {
                this.extraButtonTexts = getResources().getStringArray(extraButtonId);
            }

            this.tutorialIntentOrigin = intent.getStringExtra(TUTORIAL_INTENT_ORIGIN);
            // The caller decides what each button does by passing these PendingIntents, which are
            // sent only when the matching button is clicked.
            this.primaryIntent = intent.getParcelableExtra(INTENT);
            this.extraIntent = intent.getParcelableExtra(EXTRA_INTENT);
        }

        // The adapter reads the activity's arrays, so it is created only after the extras have
        // been parsed.
        TutorialPagerAdapter adapter = new TutorialPagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.tutorial_pager);
        TabLayout tabLayout = findViewById(R.id.tutorial_tab_dots);
        viewPager.setAdapter(adapter);
        // The tab layout gets one tab per pager page and follows swipes.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public final void onPrimaryAction() {
        // A canceled PendingIntent is ignored, and the activity closes either way.
        if(this.primaryIntent != null) {
            try {
                this.primaryIntent.send();
            } catch (PendingIntent.CanceledException cancelEx) {

            }
        }
        this.finish();
    }

    @Override
    public final void onProblemAction() {
        // Same flow as onPrimaryAction, using the extra intent behind the problem button.
        if(this.extraIntent != null) {
            try {
                this.extraIntent.send();
            } catch (PendingIntent.CanceledException cancelEx) {

            }
        }
        this.finish();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up arrow behaves like the back button.
            this.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Hides the toolbar unless the caller asked for it to be shown
        if (toolbar != null) {
            if (showToolbar) {
                toolbar.setVisibility(View.VISIBLE);
                setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle("");
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
                // The early return skips the setSupportActionBar(null) below, so the visible
                // toolbar stays the action bar.
                return;
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
        // Reached when the toolbar is hidden or absent, leaving the activity without an action
        // bar.
        setSupportActionBar(null);
    }

    /**
     * Builds each page on demand from the enclosing activity's arrays, indexed by page position.
     */
    public final class TutorialPagerAdapter extends FragmentPagerAdapter {
        public final TutorialTemplateFragment[] fragments;
        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);

            this.fragments = (titles != null) ? new TutorialTemplateFragment[this.getCount()] : null;
        }

        @Override
        public final int getCount() {
            // Zero pages when titles were not loaded.
            return (titles != null) ? titles.length : 0;
        }

        @Override
        public Fragment getItem(int position) {
            // All arrays are read at the same position. A missing tryAgainTitles gives null text,
            // and a missing or blank extra button text, such as "  ", becomes null so the page
            // hides its problem button.
            return TutorialTemplateFragment.newInstance(
                    titles[position],
                    descriptions[position],
                    iconResIds[position],
                    tryAgainTitles != null ? tryAgainTitles[position] : null,
                    okButtonVisibilities[position] == View.VISIBLE,
                    extraButtonTexts == null || extraButtonTexts[position].trim().isEmpty()? null : extraButtonTexts[position],
                    tutorialIntentOrigin
            );
        }
    }
}
