/*
 * Builds a plain-text feedback report of the device's build properties, OS version fields and the
 * client version string. The text is cached in the inherited m_feedbackString, so later calls
 * return the same text, and forceEnglish does not change the output.
 */
package com.pelvaro.client.feedbackproviders;

public class DonutFeedbackProvider extends FeedbackProvider
{

    public String getFeedbackInformationString(boolean forceEnglish)
    {
        // While the cached field is non-null it is returned as is, so the concatenation runs only
        // on the first call.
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
                                "\nVersion.SDK=" + android.os.Build.VERSION.SDK +
                                "\n\n" +
                                "Citrix Receiver Version=" +
                                com.pelvaro.client.VERSION.getVersionString();
        }

        // The same string instance is returned on every call after the first.
        return m_feedbackString;
    }
    

}
