package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.gov.tordetra.lince.R;
import br.gov.tordetra.lince.reader.entity.Field;
import br.gov.tordetra.lince.reader.entity.Template;

import java.util.ArrayList;

/**
 * A field and the values entry at the same position are shown together. The field supplies the
 * label text and the values entry the value. values must hold at least as many entries as fields,
 * or binding throws.
 */
public final class FieldListAdapter extends RecyclerView.Adapter<FieldListAdapter.FieldViewHolder> {


    public static final class FieldViewHolder extends RecyclerView.ViewHolder {

        public final TextView labelView;
        public final TextView valueView;

        public FieldViewHolder(final View field) {
            super(field);

            this.labelView = field.findViewById(R.id.field_label);
            this.valueView = field.findViewById(R.id.field_value);
        }
    }


    public Template template = null;

    public final ArrayList<Field> fields = new ArrayList<>();
    public final ArrayList<String> values = new ArrayList<>();


    @Override
    public final int getItemCount() {
        return this.fields.size();
    }

    @Override
    public final void onBindViewHolder(final FieldViewHolder holder, final int pos) {
        final int size = this.fields.size();

        if(size > pos) {
            String text = this.values.get(pos);
            
            final Template template = this.template;
            final Boolean isSandbox = template != null ? template.getSandbox() : null;
    
            // Labels get a test marker unless a non-sandbox template is set
            String label;
            // Because a null sandbox flag counts as non-sandbox, only Boolean.TRUE or a missing
            // template adds the marker.
            if(template != null && !Boolean.TRUE.equals(isSandbox)) {
                label = this.fields.get(pos).getLabel();
            } else {
                label = this.fields.get(pos).getLabel() + " (teste)";
            }
    
            holder.labelView.setText(label);
            holder.valueView.setText(text != null ? text : "");
        } else {
            // Positions past the field list blank both views, so a recycled holder keeps no stale
            // text.
            holder.labelView.setText("");
            holder.valueView.setText("");
        }
    }

    @Override
    public final FieldViewHolder onCreateViewHolder(final ViewGroup group, final int viewType) {
        return new FieldViewHolder(LayoutInflater.from(group.getContext())
                                   .inflate(R.layout.person_detail_label, group, false));
    }

}
