// Stand-in for the smart-card library's StatusActivity: its "Status" tab, the list of the reader
// interfaces that the PC/SC client (PcscLite.interfaces()) reports, refreshed on each attach and
// detach; a tap opens InterfaceDetailsActivity for that interface. The library's reader service is a
// device stack that is not rebuilt, so the list holds only what the client reports.
package com.galrinex.android.credential.library.tabs.status;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galrinex.android.credential.library.R;
import com.galrinex.android.credential.library.TabInfo;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.VendorDescription;

import java.util.ArrayList;
import java.util.List;

public class StatusActivity extends PcscActivity implements AdapterView.OnItemClickListener {
    private final List<InterfaceDescription> interfaces = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public static TabInfo tabInfo(Resources res) {
        return new TabInfo(
                res.getText(R.string.status_title).toString(),
                res.getDrawable(R.drawable.icon_status_tab, null),
                StatusActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        setContentView(list);
        refresh();
    }

    private void refresh() {
        interfaces.clear();
        adapter.clear();
        List<InterfaceDescription> known = pcsc == null ? null : pcsc.interfaces();
        if (known != null) {
            for (InterfaceDescription description : known) {
                interfaces.add(description);
                adapter.add(description.friendlyName);
            }
        }
    }

    @Override
    protected void onInterfaceAvailability(InterfaceDescription interfaceDescription, VendorDescription vendorDescription, String state) {
        refresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, InterfaceDetailsActivity.class);
        intent.putExtra(InterfaceDetailsActivity.EXTRA_INTERFACE_INFO, interfaces.get(position));
        startActivity(intent);
    }
}
