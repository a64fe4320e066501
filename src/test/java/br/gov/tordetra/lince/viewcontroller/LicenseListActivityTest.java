/*
 * Checks the open-source licenses screen. Its expandable list holds more than five groups, sorted
 * by name with case ignored. The first group's child row splits the child string into a URL view
 * and a license text view. Clicking the URL starts a view intent for it.
 */
package br.gov.tordetra.lince.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import br.gov.tordetra.lince.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseListActivityTest {
    @Test
    public void listsTheBundledLicensesSortedAndOpensTheirUrl() {
        LicenseListActivity activity = Robolectric.buildActivity(LicenseListActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.license_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertTrue(adapter.getGroupCount() > 5);
        // Starting at 1 compares each adjacent pair; compareToIgnoreCase of zero lets names equal
        // apart from case stand in either order.
        for (int i = 1; i < adapter.getGroupCount(); i++) {
            String previous = (String) adapter.getGroup(i - 1), current = (String) adapter.getGroup(i);
            assertTrue(previous + " before " + current, previous.compareToIgnoreCase(current) <= 0);
        }

        assertTrue(list.expandGroup(0));
        // A null convertView makes the adapter build a fresh row; the FrameLayout only serves as
        // the parent for the row's layout.
        View row = adapter.getChildView(0, 0, true, null, new FrameLayout(activity));
        TextView url = row.findViewById(R.id.license_child_url);
        String text = ((TextView) row.findViewById(R.id.license_child_license)).getText().toString();
        // The adapter's child is the URL, a blank line, then the license text, and the row shows
        // these two parts separately.
        assertEquals(adapter.getChild(0, 0), url.getText() + "\n\n" + text);
        url.performClick();
        // The started intent is read from the application's shadow.
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url.getText().toString(), opened.getDataString());
    }
}
