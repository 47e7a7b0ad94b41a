/*
 * Shows Owl objects in a RecyclerView. Owls with an owl pair get a two-name row, and all others
 * get a single-name row. getItemViewType returns 1 for paired owls and 0 for solo ones;
 * onCreateViewHolder picks a layout by that value, and onBindViewHolder casts the holder to match
 * it. setSelectedOwl sets state that every bind reads: the row with the matching serial shows its
 * progress bar, and all rows become unclickable while any owl is selected. That state appears only
 * on rows bound after the call, so the caller must get the list rebound. Row taps go to the
 * listener set with setOnItemClickListener.
 */
package com.telteren.meetingowl.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.models.Owl;

import java.util.List;

public class OwlListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "OwlListAdapter";

    private OnItemClickListener itemClickListener;
    private List<Owl> owlList;

    /**
     * Matched against each row by serial, not by object identity.
     */
    private Owl selectedOwl;
    private boolean disableUserInteraction = false;

    public void setSelectedOwl(Owl selectedOwl) {
        // Any non-null owl disables clicks on every row, and passing null enables them again.
        this.disableUserInteraction = (selectedOwl != null);
        this.selectedOwl = selectedOwl;
    }

    public OwlListAdapter(List<Owl> owlList) {
        Log.d(TAG, "OwlList size: " + owlList.size());
        this.owlList = owlList;
    }

    @Override
    public int getItemViewType(int position) {
        // The value returned here must agree with the != 1 tests in onCreateViewHolder and
        // onBindViewHolder, which treat any value other than 1 as solo.
        Owl owl = owlList.get(position);
        if (owl.getOwlPair() != null) {
            return 1;
        } else {
            return 0; // solo owl
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != 1) {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_nearby_owl, parent, false);

            return new SoloOwlViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_nearby_owl_pair, parent, false);

            return new PairOwlViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final Owl thisOwl = owlList.get(position);
        Context context = holder.itemView.getContext();

        if (holder.getItemViewType() != 1) {
            final SoloOwlViewHolder soloOwlViewHolder = (SoloOwlViewHolder) holder;

            // When an owl's name equals its serial, the title comes from formatting the serial
            // into nearby_list_new_owl_prefix. Otherwise the name is shown as it is.
            if (thisOwl.getSerial().equals(thisOwl.getName())) {
                String serialPrefix = context.getString(
                        R.string.nearby_list_new_owl_prefix,
                        thisOwl.getSerial());
                soloOwlViewHolder.soloOwlTitleLabel.setText(serialPrefix);
            } else {
                soloOwlViewHolder.soloOwlTitleLabel.setText(thisOwl.getName());
            }

            // A new listener is set on every bind so that it captures this position's owl instead
            // of the one the recycled row showed before.
            soloOwlViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The isClickable check makes a row that disable() has turned off ignore the
                    // tap, even if the listener is invoked.
                    if (itemClickListener != null && v.isClickable()) {
                        itemClickListener.onItemClick(thisOwl, soloOwlViewHolder);
                    }
                }
            });

            // Progress is shown or hidden on every bind, because a recycled row may still show the
            // previous owl's progress bar.
            if (selectedOwl != null && thisOwl.getSerial().equals(selectedOwl.getSerial())) {
                soloOwlViewHolder.showProgressBar(true);
            } else {
                soloOwlViewHolder.showProgressBar(false);
            }

            // This must run after setOnClickListener, which on Android makes a view clickable
            // again and would undo disabling the row.
            soloOwlViewHolder.disable(disableUserInteraction);

        } else {
            final PairOwlViewHolder pairOwlViewHolder = (PairOwlViewHolder) holder;

            // Only the primary owl's name and serial decide this branch. The secondary label then
            // follows the same choice, using the pair's serial or the pair's name.
            if (thisOwl.getSerial().equals(thisOwl.getName())) {
                String serialPrefix = context.getString(
                        R.string.nearby_list_new_owl_prefix,
                        thisOwl.getSerial());
                pairOwlViewHolder.pairPrimaryTitleLabel.setText(serialPrefix);
                String secondarySerialPrefix = context.getString(
                        R.string.nearby_list_new_owl_prefix,
                        thisOwl.getOwlPair().getSerial());
                pairOwlViewHolder.secondaryTitleLabel.setText(secondarySerialPrefix);
            } else {
                pairOwlViewHolder.pairPrimaryTitleLabel.setText(thisOwl.getName());
                pairOwlViewHolder.secondaryTitleLabel.setText(thisOwl.getOwlPair().getName());
            }

            pairOwlViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null && v.isClickable()) {
                        // Pair rows pass null for the holder, because the callback's holder type
                        // is SoloOwlViewHolder.
                        itemClickListener.onItemClick(thisOwl, null);
                    }
                }
            });

            if (selectedOwl != null && thisOwl.getSerial().equals(selectedOwl.getSerial())) {
                pairOwlViewHolder.showProgressBar(true);
            } else {
                pairOwlViewHolder.showProgressBar(false);
            }

            pairOwlViewHolder.disable(disableUserInteraction);
        }
    }

    @Override
    public int getItemCount() {
        return owlList.size();
    }

    public static class SoloOwlViewHolder extends RecyclerView.ViewHolder {
        private final TextView soloOwlTitleLabel;
        private final ProgressBar soloOwlProgressBar;
        private final ImageView soloOwlIcon;

        public SoloOwlViewHolder(View view) {
            super(view);

            soloOwlTitleLabel = view.findViewById(R.id.list_item_owl_name);
            soloOwlProgressBar = view.findViewById(R.id.list_item_owl_progressbar);
            soloOwlIcon = view.findViewById(R.id.list_item_owl_icon);
        }

        /**
         * INVISIBLE keeps the bar's space in the layout, so the row does not shift when it
         * toggles. This does nothing if the layout has no view with that id.
         */
        public void showProgressBar(boolean show) {
            if (soloOwlProgressBar != null) {
                soloOwlProgressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        }

        public void toggleOnOwlSelected(boolean selected) {
            if (soloOwlIcon != null) {
                if (selected) {
                    soloOwlIcon.setImageResource(R.drawable.owl_mascot_circle_selected);
                } else {
                    soloOwlIcon.setImageResource(R.drawable.owl_mascot_circle);
                }
            }
        }

        /**
         * This works only through clickability, which the click handlers in onBindViewHolder
         * check.
         */
        public void disable(boolean disabled) {
            itemView.setClickable(!disabled);
        }
    }

    public static class PairOwlViewHolder extends RecyclerView.ViewHolder {
        private final TextView pairPrimaryTitleLabel;
        private final TextView secondaryTitleLabel;
        private final ProgressBar pairOwlProgressBar;

        public PairOwlViewHolder(View view) {
            super(view);

            pairPrimaryTitleLabel = view.findViewById(R.id.list_item_owl_name_primary);
            secondaryTitleLabel = view.findViewById(R.id.list_item_owl_name_secondary);
            pairOwlProgressBar = view.findViewById(R.id.list_item_owl_progressbar);
        }

        public void showProgressBar(boolean show) {
            if (pairOwlProgressBar != null) {
                pairOwlProgressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        }

        public void disable(boolean disabled) {
            itemView.setClickable(!disabled);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * The holder is null when a pair row is tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(Owl owl, SoloOwlViewHolder holder);
    }
}
