/*
 * Decides whether the USB virtual driver loads for a session. It refuses to load only when the
 * session's connection applies store policies and generic USB redirection is not enabled for that
 * connection. In every other case it loads. Either way it logs the outcome and sets the UsbTapInfo
 * policy-enforcement flag, false on refusal and true on load.
 */
package com.pelvaro.client.module.vd.usb;

import android.content.Context;

import com.pelvaro.client.module.BaseCanLoad;
import com.pelvaro.client.module.vd.usb.analytics.UsbTapInfo;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.util.LogFacade;

public class CanLoad extends BaseCanLoad{
    @Override
    public boolean shouldLoad(Profile icaProfile) {
        boolean load = true;
        // The Android context comes from the SessionManager singleton because CtxUsbContext needs
        // it alongside the connection to judge redirection.
        SessionManager smInstance = SessionManager.getInstance();
        Context context = smInstance.getContext();
        if (getCtxSessionInfo().getConnection().isApplyStorePolicies() &&
            !CtxUsbContext.isGenericUsbRedirectionEnabled(getCtxSessionInfo().getConnection(), context)) {
            load = false;
            LogFacade.logInfoFeature(CtxUsbConstants.USB_LOGGER_TAG,"VirtualDrivers","USB Virtual Driver load status: "+load+" due to Config Service Policy");
            UsbTapInfo.getInstance().setDdcPolicyEnforcement(false);
        }
        else{
            LogFacade.logInfoFeature(CtxUsbConstants.USB_LOGGER_TAG,"VirtualDrivers","USB Virtual Driver load status: "+load);
            UsbTapInfo.getInstance().setDdcPolicyEnforcement(true);
        }
        return load;
    }
}
