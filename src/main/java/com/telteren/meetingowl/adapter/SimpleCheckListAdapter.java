/*
 * Shows a list of strings as checkboxes and tracks the checked ones in a set that callers read and
 * replace. Each bind sets the box's state from the set, then attaches a listener that adds or
 * removes that row's string as the box changes.
 */
package com.telteren.meetingowl.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.telteren.meetingowl.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SimpleCheckListAdapter extends RecyclerView.Adapter<SimpleCheckListAdapter.ViewHolder> {

    private List<String> options;
    /**
     * Options are matched by string value, so two equal entries in the list share one checked
     * state.
     */
    private Set<String> selectedOptions;

    public SimpleCheckListAdapter(List<String> list) {
        options = list;
        selectedOptions = new HashSet<>();
    }

    /**
     * Returns the adapter's own set, so later taps keep changing what the caller holds.
     */
    public Set<String> getSelectedOptions() {
        return selectedOptions;
    }

    /**
     * Listeners read this field at the moment of each tap, so they write into the new set. Rows
     * already on screen keep their checkmarks until they are bound again.
     */
    public void setSelectedOptions(Set<String> selectedOptions) {
        this.selectedOptions = selectedOptions;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_checklist_entry, parent, false);

        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final CheckBox checkBox;

        public ViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.list_item_checklist_checkbox);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final String option = options.get(position);

        holder.checkBox.setText(option);
        // Detach the recycled row's listener so setChecked doesn't update the previous option
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(selectedOptions.contains(option));
        // A listener is made on each bind so that it captures this row's option string.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectedOptions.add(option);
                } else {
                    selectedOptions.remove(option);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return options.size();
    }
}
