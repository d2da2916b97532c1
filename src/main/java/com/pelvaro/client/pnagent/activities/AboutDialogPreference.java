package com.pelvaro.client.pnagent.activities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.preference.DialogPreference;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelvaro.vpn.pool.R;

public class AboutDialogPreference extends DialogPreference
{

    private Context m_context;

    @Override
    protected View onCreateDialogView()
    {
        /* About text */
        View view = ((LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.hello, null);   
        TextView labelText = (TextView) view.findViewById(com.pelvaro.Receiver_Classic.R.id.aboutCrText);
        // The text may be set to null here when the package lookup fails.
        labelText.setText(getFormatedCrForAndroidWithVersion(m_context));
        
        TextView copyRightLabelText = (TextView) view.findViewById(com.pelvaro.Receiver_Classic.R.id.copyRightDesc);
        copyRightLabelText.setText(com.pelvaro.Receiver.R.string.copyRightDesc);
        TextView linkText = (TextView) view.findViewById(com.pelvaro.Receiver_Classic.R.id.copyRightLink);
        // Only the link behaviour is set here; this label's text is not set by this method.
        linkText.setMovementMethod(LinkMovementMethod.getInstance());
        return view;

    }

    public AboutDialogPreference(Context context, AttributeSet attrs) {

        super(context, attrs);

        m_context = context;

    }

	/**
	 * Returns null when the package "com.pelvaro.Receiver" is not installed, so callers must accept
	 * a null label text.
	 */
	public static String getFormatedCrForAndroidWithVersion(Context context) 
	{
		String formattedCopyRight=null;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.pelvaro.Receiver", 0);
			String versionNumber = pInfo.versionName;
			String receivernamewithtrademark=context.getResources().getString(com.pelvaro.Receiver.R.string.receivernamewithtrademark);
			// The resource string is used as a format pattern, and the versionName fills its
			// placeholder.
			formattedCopyRight = String.format(receivernamewithtrademark,versionNumber);
		}
		catch (NameNotFoundException e) 
		{
			// On failure formattedCopyRight keeps its initial null, and that null is what the
			// method returns.
			e.printStackTrace();
		}
		return formattedCopyRight;
	}



}
