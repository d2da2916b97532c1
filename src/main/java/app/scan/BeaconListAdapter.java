/*
 * Binds each HubItem to a row view, reusing recycled rows through a holder stored in the row's
 * tag. Favorite hubs are shown in blue. Tapping a row's icon finishes the host activity with a
 * result that carries the hub's IP address.
 */
package app.scan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvaro.client.pasdk.beacon.BeaconList;
import com.pelvaro.client.pasdk.beacon.HubItem;

import app.resources4.ViewIds;

import java.util.List;

/**
 * Populates the list view with found beacons
 *
 */
public class BeaconListAdapter extends ArrayAdapter<HubItem> {
    private final int layoutResId;
    private final Activity activity;

    public BeaconListAdapter(Activity activity, int layoutResId, List<HubItem> beaconList) {
        super(activity, layoutResId, beaconList);
        this.layoutResId = layoutResId;
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final HubItem listItem = getItem(position);

        ViewHolder viewHolder;
        // A row is inflated only when no recycled view is passed in. The holder saved in the tag
        // spares later reuses from repeating the findViewById lookups.
        if (convertView == null) {
            // create the row view
            convertView = LayoutInflater.from(getContext()).inflate(layoutResId, null);

            viewHolder = new ViewHolder();
            viewHolder.nameView = convertView.findViewById(ViewIds.hubName);
            viewHolder.rssiView = convertView.findViewById(ViewIds.hubRssi);
            viewHolder.iconView = convertView.findViewById(ViewIds.hubIcon);

            convertView.setTag(viewHolder);
        } else {
            // view is already created, just get the view holder
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The color is set on both branches because a recycled row may still carry blue from a
        // favorite it showed before.
        if (BeaconList.getFavoriteHubs().contains(listItem.getFriendlyName()))  {
            viewHolder.nameView.setTextColor(Color.BLUE);
        } else {
            // the default black color is used
            viewHolder.nameView.setTextColor(Color.BLACK);
        }

        viewHolder.nameView.setText(listItem.getFriendlyName());
        viewHolder.rssiView.setText("RSSI " + listItem.getRssi());
        // A fresh listener is attached on every bind so that a recycled row's icon acts on the
        // current item, not on the one the row showed earlier.
        viewHolder.iconView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String hubHex = listItem.getIpAddress();
                // send the result back to the calling activity
                final Intent resultData = new Intent();
                // The extra is "0," followed by the IP address, so an address a yields the string
                // "0,a".
                resultData.putExtra("SCAN_RESULT", "0," + hubHex);
                activity.setResult(Activity.RESULT_OK, resultData);
                // finish the activity
                activity.finish();
            }
        });

        return convertView;
    }

    private class ViewHolder {
        TextView nameView;
        TextView rssiView;
        ImageView iconView;
    }
}
