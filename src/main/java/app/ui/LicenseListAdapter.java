/*
 * Backs an expandable list of licenses in which each entry of the public licenses list is one
 * group showing the library name, with exactly one child showing the URL and the license text.
 * Group and child views are reused when Android passes a convertView and are inflated otherwise.
 * Callers fill licenses directly. Positions outside its range, and null entries, leave the views
 * without new text.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import br.gov.tordetra.lince.R;

import java.util.ArrayList;

import licenses.License;

public final class LicenseListAdapter extends BaseExpandableListAdapter {
    
    /**
     * Every method here reads this mutable list, using the group position as the index, and each
     * accessor tolerates null entries.
     */
    public final ArrayList<License> licenses = new ArrayList<>();
    
    @Override
    public final Object getChild(final int groupPosition, final int childPosition) {
        final ArrayList<License> licenses = this.licenses;
        
        if(groupPosition >= 0 && groupPosition < licenses.size()) {
            final License license = licenses.get(groupPosition);
            
            if(license != null) {
                // The text is the URL, then a blank line, then the license text, and the separator
                // is added only when both parts exist; for example, url "u" and text "t" give
                // "u\n\nt", text alone gives "t", and neither gives an empty string.
                final StringBuilder text = new StringBuilder();
                final String url = license.url;
                final String sourceText = license.licenseText;
                
                if(url != null) {
                    text.append(url);
                }
    
                if(sourceText != null) {
                    if(text.length() != 0) {
                        text.append('\n');
                        text.append('\n');
                    }
        
                    text.append(sourceText);
                }
                
                return text.toString();
            }
        }
        
        // Out-of-range positions and null entries yield null instead of throwing.
        return null;
    }
    
    @Override
    public final long getChildId(final int groupPosition, final int childPosition) {
        // Every child and group id is 0, which matches hasStableIds returning false.
        return 0;
    }
    
    @Override
    public final View getChildView(final int groupPosition, final int childPosition,
                                 final boolean isLastChild, final View convertView,
                                 final ViewGroup parent)
    {
        View view = convertView;
        
        if(view == null) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.license_child_item, parent, false);
        }
        
        final ArrayList<License> licenses = this.licenses;
        
        if(groupPosition >= 0 && groupPosition < licenses.size()) {
            final License license = licenses.get(groupPosition);
            
            if(license != null) {
                final TextView licenseUrl = view.findViewById(R.id.license_child_url);
                final TextView licenseText = view.findViewById(R.id.license_child_license);
    
                licenseUrl.setText(license.url);
                licenseText.setText(license.licenseText);
    
                // A recycled view may still carry the listener for a previous license, so a null
                // or blank URL must clear it and turn off clicking, or a tap would open another
                // library's link.
                String url = license.url;
                if(url == null || url.trim().isEmpty()) {
                    licenseUrl.setOnClickListener(null);
                    licenseUrl.setClickable(false);
                    licenseUrl.setFocusable(false);
                } else {
                    licenseUrl.setClickable(true);
                    licenseUrl.setFocusable(true);
                    licenseUrl.setOnClickListener(new LicenseLinkListener(license, parent));
                }
            }
        }
        
        return view;
    }
    
    @Override
    public final int getChildrenCount(final int groupPosition) {
        // Each license has exactly one child row, which holds both the URL and the text.
        return 1;
    }
    
    @Override
    public final Object getGroup(final int groupPosition) {
        if(groupPosition >= 0 && groupPosition < this.licenses.size()) {
            final License license = this.licenses.get(groupPosition);
            
            // A null entry gives an empty name, while an out-of-range position gives null.
            return license != null ? license.libraryName : "";
        }
        
        return null;
    }
    
    @Override
    public final int getGroupCount() {
        return this.licenses.size();
    }
    
    @Override
    public final long getGroupId(final int groupPosition) {
        return 0;
    }
    
    @Override
    public final View getGroupView(final int groupPosition, final boolean isExpanded,
                                 final View convertView, final ViewGroup parent)
    {
        View view = convertView;
        
        if(view == null) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.license_group_item, parent, false);
        }
    
        final ArrayList<License> licenses = this.licenses;
        
        // Nothing is reset when the entry is null or out of range, so a recycled view keeps its
        // earlier library name.
        if(groupPosition >= 0 && groupPosition < licenses.size()) {
            final License license = licenses.get(groupPosition);
            
            if(license != null) {
                TextView licenseView = view.findViewById(R.id.license_group_library);
                licenseView.setText(license.libraryName);
            }
        }
        
        return view;
    }
    
    @Override
    public final boolean hasStableIds() {
        return false;
    }
    
    @Override
    public final boolean isChildSelectable(final int groupPosition, final int childPosition) {
        // Child rows are not selectable; the URL TextView handles its own taps through the
        // listener set in getChildView.
        return false;
    }
    
}
