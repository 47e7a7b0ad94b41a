/*
 * Shows a list of string maps as labelled text inputs and writes what the user types back into
 * those same maps. Each holder attaches one text watcher when it is created. That watcher writes
 * into whichever map the holder currently points at. onBindViewHolder fills the row from its map
 * before pointing the holder at it. The keyboard type comes from the map's "name" entry, and the
 * keyboard action comes from the row's position.
 */
package com.telteren.meetingowl.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telteren.meetingowl.R;

import java.util.List;
import java.util.Map;

/**
 * Binds each map to one labelled input row. Every map is read by its "label", "name" and "hint"
 * keys, and what is typed in its row is kept under "value", so that it outlives a recycled row.
 */
public class FormFieldsListAdapter extends RecyclerView.Adapter<FormFieldsListAdapter.ViewHolder> {

    private List<Map<String, String>> fieldsList;

    public FormFieldsListAdapter(List<Map<String, String>> list) {
        fieldsList = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_form_input, parent, false);
        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final EditText inputText;
        private final TextView titleLabel;
        /**
         * The map this row writes into. It is null while a bind is putting text into the field, so
         * the watcher skips that write.
         */
        private Map<String, String> field;

        public ViewHolder(View itemView) {
            super(itemView);

            inputText = itemView.findViewById(R.id.list_item_form_input_text);
            titleLabel = itemView.findViewById(R.id.list_item_form_input_label);
            // The watcher is added once per holder rather than on every bind, so a recycled row
            // never builds up extra listeners.
            inputText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    if (field != null) {
                        field.put("value", s.toString());
                    }
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final Map<String, String> fieldData = fieldsList.get(position);

        holder.titleLabel.setText(fieldData.get("label"));
        // Clearing the field first matters because setText fires afterTextChanged. Without it,
        // binding row 3 into a holder last used for row 0 would copy row 3's value into row 0's
        // map.
        holder.field = null;
        holder.inputText.setText(fieldData.get("value"));
        holder.field = fieldData;

        // Every map must have a "name" entry, because equals is called on the result of
        // get("name").
        if (fieldData.get("name").equals("email")) {
            holder.inputText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        if (fieldData.get("name").equals("name")) {
            holder.inputText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        // Both "password" and "pass" get masked input. Each variation and flag is combined with the
        // text class because neither is an input type by itself.
        if (fieldData.get("name").equals("password") || fieldData.get("name").equals("pass")) {
            holder.inputText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
        }

        holder.inputText.setHint(fieldData.get("hint"));

        // With three fields, positions 0 and 1 get a Next action and position 2 gets Done, so the
        // keyboard steps through the form and then finishes.
        if (position == (fieldsList.size() - 1)) {
            holder.inputText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        } else {
            holder.inputText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
    }

    @Override
    public int getItemCount() {
        return fieldsList.size();
    }

    public interface OnInputChangeListener {
        void onInputTextReturn(EditText textView);
    }

    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            return false;
        }
    };
}
