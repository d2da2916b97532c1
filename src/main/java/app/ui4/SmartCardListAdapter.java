/*
 * ArrayAdapter for a ListView of certificates, one row per CertificateInfo showing the issued-to
 * and issued-by names, with a radio button marking the chosen entry. getView fills each row and
 * wires the row, both labels and the radio button into the same selectItem path, which unchecks
 * the previously chosen button and forwards the choice to the ListView's item click listener. The
 * chosen index lives in selectedPosition, starting at -1 for no selection.
 */
package app.ui4;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.resources2.LayoutIds;
import app.resources2.ViewIds;

import com.pelvaro.client.Receiver.repository.smartcard.CertificateInfo;

public class SmartCardListAdapter extends ArrayAdapter {
    private final Context context;
    private final int defaultPosition = -1;
    private final CertificateInfo[] items;
    private RadioButton selectedButton = null;
    private int selectedPosition = defaultPosition;

    /**
     * Requires the parent to be a ListView with an OnItemClickListener set, since the listener is
     * called unconditionally; the row view's id is passed as the item id. The old button is
     * unchecked before the listener runs and the new one checked after.
     */
    private void selectItem(ListView listView, View view, RadioButton radioButton, int position) {
        RadioButton previousButton = this.selectedButton;
        if (previousButton != null) {
            previousButton.setChecked(false);
        }
        listView.getOnItemClickListener().onItemClick(listView, view, position, view.getId());
        radioButton.setChecked(true);
        this.selectedButton = radioButton;
        this.selectedPosition = position;
    }

    private void onRowClick(ViewGroup parent, RadioButton button, int position, View view) {
        selectItem((ListView) parent, view, button, position);
    }

    private void onLabelClick(ViewGroup parent, RadioButton button, int position, View view) {
        selectItem((ListView) parent, view, button, position);
    }

    private void onSubLabelClick(ViewGroup parent, RadioButton button, int position, View view) {
        selectItem((ListView) parent, view, button, position);
    }

    private void onRadioClick(ViewGroup parent, RadioButton button, int position, View view) {
        selectItem((ListView) parent, view, button, position);
    }

    public SmartCardListAdapter(Context context, CertificateInfo[] certificates) {
        super(context, LayoutIds.certificateListItem, certificates);
        this.context = context;
        this.items = certificates;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CertificateInfo item = this.items[position];
        // A recycled view is reused when the ListView supplies one; otherwise a new row is
        // inflated from the same layout given to the superclass.
        View view = convertView == null ? ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(LayoutIds.certificateListItem, parent, false) : convertView;
        TextView issuedToView = (TextView) view.findViewById(ViewIds.issuedToName);
        issuedToView.setText(item.getIssuedToCommonName());
        TextView issuedByView = (TextView) view.findViewById(ViewIds.issuedByName);
        issuedByView.setText(item.getIssuedByCommonName());
        RadioButton radioButton = (RadioButton) view.findViewById(ViewIds.certificateRadio);
        // Checked state is recomputed from selectedPosition on every bind, so a recycled row drops
        // the check from the item it showed before; with -1 no row is checked.
        radioButton.setChecked(position == this.selectedPosition);
        // Listeners are reattached on each bind so they capture this row's current position and
        // radio button.
        view.setOnClickListener(v -> onRowClick(parent, radioButton, position, v));
        issuedToView.setOnClickListener(v -> onLabelClick(parent, radioButton, position, v));
        issuedByView.setOnClickListener(v -> onSubLabelClick(parent, radioButton, position, v));
        radioButton.setOnClickListener(v -> onRadioClick(parent, radioButton, position, v));
        return view;
    }
}
