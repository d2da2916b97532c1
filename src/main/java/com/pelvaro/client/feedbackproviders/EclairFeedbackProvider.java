/*
 * Produces the same cached device and OS report as the Donut provider, plus whether the device
 * declares multitouch touchscreen support, which needs a Context to query the package manager. The
 * text is built on the first call, stored in the inherited m_feedbackString and reused afterwards,
 * and forceEnglish is not used.
 */
package com.pelvaro.client.feedbackproviders;

import android.content.Context;
import android.content.pm.PackageManager;

public class EclairFeedbackProvider extends FeedbackProvider
{
    /**
     * Used only for the package-manager lookup, so it must be non-null by the first call to
     * getFeedbackInformationString.
     */
    private Context m_context;
    public EclairFeedbackProvider(Context context)
    {
        m_context = context;
    }
    public String getFeedbackInformationString(boolean forceEnglish)
    {
        if (m_feedbackString == null)
        {
            m_feedbackString =  "Device Information\n\n" +
                                "Build.BOARD=" + android.os.Build.BOARD +
                                "\nBuild.BRAND=" + android.os.Build.BRAND +
                                "\nBuild.CPU_ABI=" + android.os.Build.CPU_ABI +
                                "\nBuild.DEVICE=" + android.os.Build.DEVICE +
                                "\nBuild.DISPLAY=" + android.os.Build.DISPLAY +
                                "\nBuild.FINGERPRINT=" + android.os.Build.FINGERPRINT +
                                "\nBuild.ID=" + android.os.Build.ID +
                                "\nBuild.MANUFACTURER=" + android.os.Build.MANUFACTURER +
                                "\nBuild.MODEL=" + android.os.Build.MODEL +
                                "\nBuild.PRODUCT=" + android.os.Build.PRODUCT +
                                "\nBuild.TYPE=" + android.os.Build.TYPE + 
                                "\n\n" +
                                "Android Operating System Version Information\n\n" +
                                "Version.INCREMENTAL=" + android.os.Build.VERSION.INCREMENTAL +
                                "\nVersion.RELEASE=" + android.os.Build.VERSION.RELEASE +
                                "\nVersion.SDK=" + android.os.Build.VERSION.SDK;
            // hasSystemFeature reports whether the device declares multitouch support, and the
            // boolean is appended as the text true or false.
            boolean bMt = m_context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
            // The multitouch line is appended before the version line, so the report still ends
            // with the client version.
            m_feedbackString += "\nFEATURE_TOUCHSCREEN_MULTITOUCH=" + bMt +  "\n\n" + "Citrix Receiver Version=" + com.pelvaro.client.VERSION.getVersionString();
        }
        return m_feedbackString;
    }
}
