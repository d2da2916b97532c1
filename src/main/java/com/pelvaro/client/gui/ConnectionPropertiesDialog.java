/*
 * A preference whose dialog shows the details of a connection. The caller stores the server
 * address, the encryption description and the SSL and CGP flags through the setters.
 * onCreateDialogView copies these values into a newly inflated layout each time the dialog view is
 * built, so setters called later don't change a view already shown.
 */
package com.pelvaro.client.gui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvaro.Receiver.R;

public class ConnectionPropertiesDialog extends DialogPreference
{
    private String m_serverAddress;
    private String m_encryptionString;
    private boolean m_bSsl;
    private boolean m_bCgp;
    private Context m_context;

    @Override
    protected View onCreateDialogView()
    {
        LayoutInflater factory = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent returns the layout root unattached, and DialogPreference
        // places it in the dialog.
        View v = factory.inflate(R.layout.connectionproperties, null);
        TextView tv;

        tv = (TextView)v.findViewById(R.id.serverAddress);
        tv.setText(m_serverAddress);

        tv = (TextView)v.findViewById(R.id.encryptionLevel);
        tv.setText(m_encryptionString);

        // The layout's default security icon is kept when SSL is on, and only the non-SSL case
        // swaps in the unlocked padlock.
        if (m_bSsl == false)
        {
            ImageView iv = (ImageView)v.findViewById(R.id.securityIcon);
            iv.setImageResource(R.drawable.padlock_unlocked);
        }

        tv = (TextView)v.findViewById(R.id.srEnabled);

        // The CGP flag selects one of two string resources instead of showing the raw boolean.
        if (m_bCgp == true)
            tv.setText(R.string.cgpEnabled);
        else
            tv.setText(R.string.cgpDisabled);

        return v;
    }

    public ConnectionPropertiesDialog(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Kept for the layout-inflater lookup in onCreateDialogView.
        m_context = context;
    }

    public void setServerAddresss(String addr)
    {
        m_serverAddress = addr;
    }

    public void setEncryptionString(String encryptionString)
    {
        m_encryptionString = encryptionString;
    }

    public void setSsl(boolean bSsl)
    {
        m_bSsl = bSsl;
    }

    public void setCgp(boolean bCgp)
    {
        m_bCgp = bCgp;
    }

}
