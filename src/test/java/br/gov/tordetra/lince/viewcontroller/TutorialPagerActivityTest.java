/*
 * Builds TutorialPagerActivity from intents whose extras, all keyed with the prefix `P`, name
 * string arrays for the titles, descriptions, icons and per-page button settings, plus
 * PendingIntents for the buttons to send. `page` moves the ViewPager to a position and returns
 * that page's fragment view. The two tests check the first-time flow, whose last page's OK sends
 * `intent`, and the scanning-tips flow, whose problem button sends `extra_intent`. Both then
 * expect the activity to finish.
 */
package br.gov.tordetra.lince.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import br.gov.tordetra.lince.R;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TutorialPagerActivityTest {
    /**
     * Every extra key the activity reads is its class name followed by a dot and the field name.
     */
    private static final String P = "br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.";
    private final Application app = RuntimeEnvironment.getApplication();

    private PendingIntent pending(String action) {
        // Using the action's hash code as the request code keeps PendingIntents with different
        // actions apart.
        return PendingIntent.getActivity(app, action.hashCode(), new Intent(action), PendingIntent.FLAG_IMMUTABLE);
    }

    private TutorialPagerActivity start(Intent intent) {
        return Robolectric.buildActivity(TutorialPagerActivity.class, intent).setup().get();
    }

    /** Shows page {@code position} and returns its view. */
    private View page(TutorialPagerActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.tutorial_pager);
        // Setting the page without smooth scrolling switches at once, and idling lets the pager
        // attach that page's fragment.
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives the
        // fragment for each position.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.tutorial_pager + ":" + position).getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static boolean shown(View page, int id) {
        return page.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void firstTimePagesEndWithOkThatSendsTheIntentAndCloses() {
        Intent intent = new Intent(app, TutorialPagerActivity.class)
                .putExtra(P + "titles_id", R.array.first_time_tutorial_titles)
                .putExtra(P + "descriptions_id", R.array.first_time_tutorial_descriptions)
                .putExtra(P + "icons_id", R.array.first_time_tutorial_icons)
                .putExtra(P + "ok_button_visibility", R.array.first_time_tutorial_ok_button)
                .putExtra(P + "tutorial_intent_origin", "FIRST_TUTORIAL")
                .putExtra(P + "intent", pending("test.SCANNER"));
        TutorialPagerActivity activity = start(intent);
        String[] titles = app.getResources().getStringArray(R.array.first_time_tutorial_titles);
        TabLayout dots = activity.findViewById(R.id.tutorial_tab_dots);
        // The dots show one tab per title.
        assertEquals(titles.length, dots.getTabCount());

        View first = page(activity, 0);
        assertEquals(titles[0], text(first, R.id.tutorial_title));
        assertEquals(app.getResources().getStringArray(R.array.first_time_tutorial_descriptions)[0], text(first, R.id.tutorial_description));
        assertNotNull(((android.widget.ImageView) first.findViewById(R.id.tutorial_icon)).getDrawable());
        // The first page shows neither the OK button nor the problem button.
        assertTrue(!shown(first, R.id.tutorial_button_ok) && !shown(first, R.id.tutorial_button_problem));

        View last = page(activity, titles.length - 1);
        // The selected dot follows the pager to the last index, which is the number of titles
        // minus 1.
        assertEquals(titles.length - 1, dots.getSelectedTabPosition());
        assertTrue(shown(last, R.id.tutorial_button_ok) && !shown(last, R.id.tutorial_button_try_again));
        last.findViewById(R.id.tutorial_button_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK sends the PendingIntent from the "intent" extra, whose action is checked here, and
        // then the activity finishes.
        assertEquals("test.SCANNER", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanningTipsOfferTryAgainAndTheExtraButton() {
        // Here `ok_button_visibility` points at the try-again array, and the activity gets the
        // toolbar, the try-again texts and an extra button text.
        Intent intent = new Intent(app, TutorialPagerActivity.class)
                .putExtra(P + "show_toolbar", true)
                .putExtra(P + "titles_id", R.array.scanning_tips_titles)
                .putExtra(P + "descriptions_id", R.array.scanning_tips_descriptions)
                .putExtra(P + "icons_id", R.array.scanning_tips_icons)
                .putExtra(P + "titles_try_again", R.array.scanning_tips_try_again)
                .putExtra(P + "ok_button_visibility", R.array.scanning_tips_try_again_button)
                .putExtra(P + "extra_button_text", R.array.scanning_tips_extra_button)
                .putExtra(P + "tutorial_intent_origin", "HELP_TO_READ_TUTORIAL")
                .putExtra(P + "extra_intent", pending("test.MAIL"));
        TutorialPagerActivity activity = start(intent);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        int last = app.getResources().getStringArray(R.array.scanning_tips_titles).length - 1;
        View page = page(activity, last);
        // The try-again text is taken from the same index as the page.
        assertEquals(app.getResources().getStringArray(R.array.scanning_tips_try_again)[last], text(page, R.id.tutorial_try_again));
        // On this page the try-again button replaces OK.
        assertTrue(shown(page, R.id.tutorial_button_try_again) && !shown(page, R.id.tutorial_button_ok));
        assertEquals(app.getResources().getStringArray(R.array.scanning_tips_extra_button)[last], text(page, R.id.tutorial_button_problem));

        // The problem button sends the `extra_intent` PendingIntent and then finishes the
        // activity.
        page.findViewById(R.id.tutorial_button_problem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("test.MAIL", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }
}
