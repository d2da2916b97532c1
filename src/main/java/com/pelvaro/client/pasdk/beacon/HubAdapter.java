/*
 * Fills a hub list row by row from HubItem entries, reusing recycled rows through a ViewHolder
 * kept in the row's tag. Each row shows the hub's friendly name in blue if BeaconList lists it as
 * a favorite and in black otherwise, its RSSI, and a roam icon. Tapping the icon sets an OK result
 * on the hosting activity with a SCAN_RESULT extra and finishes that activity.
 */
package com.pelvaro.client.pasdk.beacon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvaro.client.pasdk.R;

import java.util.List;

public class HubAdapter extends ArrayAdapter<HubItem> {
    /**
     * Kept as an Activity, not a plain Context, because the roam click sets its result and
     * finishes it.
     */
    private final Activity context;
    private final int resourceId;

    private class ViewHolder {
        TextView friendlyName;
        TextView RSSIText;
        ImageView roamIcon;
    }

    public HubAdapter(Activity context, int layoutResourceId, List<HubItem> list) {
        super(context, layoutResourceId, list);
        this.resourceId = layoutResourceId;
        this.context = context;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        final HubItem hub = getItem(position);
        // A fresh row is inflated and its child views are looked up once, then cached in the tag;
        // a recycled row reuses the cached views.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(resourceId, null);
            viewHolder = new ViewHolder();
            viewHolder.friendlyName = (TextView) convertView.findViewById(R.id.hub_name);
            viewHolder.RSSIText = (TextView) convertView.findViewById(R.id.signal_strength);
            viewHolder.roamIcon = (ImageView)convertView.findViewById(R.id.roam_icon);
            convertView.setTag(viewHolder);
        } else {
             viewHolder = (ViewHolder) convertView.getTag();
        }
        // Both branches set a color because a recycled row would otherwise keep the color of the
        // hub it showed before.
        if (BeaconList.getFavoriteHubs().contains(hub.getFriendlyName())) {
            viewHolder.friendlyName.setTextColor(Color.BLUE);
        } else {
            viewHolder.friendlyName.setTextColor(Color.BLACK);
        }
        viewHolder.friendlyName.setText(hub.getFriendlyName());
        viewHolder.RSSIText.setText("RSSI " + hub.getRssi());
        // A new listener is attached on every bind so that a recycled row's icon acts on this
        // position's hub, not a previous one.
        viewHolder.roamIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String ipAddress = hub.getIpAddress();
                Intent intent = new Intent();
                // The extra is one comma-separated string: "0," followed by the hub's IP address.
                intent.putExtra("SCAN_RESULT", "0," + ipAddress);
                context.setResult(Activity.RESULT_OK, intent);
                context.finish();

            }
        });
        return convertView;
    }
}
