/*
 * Shows WifiEntry items as rows with the SSID and a locked or open Wi-Fi icon, and passes a tapped
 * row's entry to a listener. The list is kept by reference and indexed by position on every bind
 * and count.
 */
package com.telteren.meetingowl.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telteren.meetingowl.R;
import com.telteren.meetingowl.models.WifiEntry;

import java.util.List;

public class WiFiListAdapter extends RecyclerView.Adapter<WiFiListAdapter.ViewHolder> {
    private static final String TAG = WiFiListAdapter.class.getSimpleName();

    private OnItemClickListener onItemClickListener;
    private List<WifiEntry> wifiEntries;

    public WiFiListAdapter(List<WifiEntry> list) {
        wifiEntries = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_wifi_entry, parent, false);

        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView ssidLabel;
        private final ImageView wifiIcon;

        public ViewHolder(View itemView) {
            super(itemView);

            ssidLabel = itemView.findViewById(R.id.list_item_wifi_ssid);
            wifiIcon = itemView.findViewById(R.id.list_item_wifi_icon);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final WifiEntry entry = wifiEntries.get(position);

        holder.ssidLabel.setText(entry.getSsid());

        // Every auth type other than NONE counts as secured and gets the lock icon.
        boolean isWifiSecured = (entry.getAuthType() != WifiEntry.WiFiAuthType.NONE);

        if (isWifiSecured) {
            holder.wifiIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_lock_black_24dp);
        } else {
            holder.wifiIcon.setImageResource(R.drawable.ic_signal_wifi_3_bar_black_24dp);
        }

        // A new listener is set on each bind so that it captures this row's entry. If no listener
        // has been set, a tap does nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null && v.isClickable()) {
                    onItemClickListener.onItemClick(entry);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return wifiEntries.size();
    }

    /**
     * The field is read when a row is tapped, so a listener set after rows are bound still
     * receives their taps.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(WifiEntry wifiEntry);
    }
}
