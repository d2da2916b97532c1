package com.pelvaro.sdk.mamservices.api;

import com.pelvaro.sdk.apputils.model.AppState;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.model.EnrollmentConfig;

/**
 * What a MAM services call gave: either its document (or other result object) or the exception
 * it failed with, and the app's state as the server last gave it.
 */
public class MAMServicesResponse {

    public static class AAACCookieDoc {
        public String aaacCookie;
    }

    public static class STATicketDoc {
        public String staTicket;
    }

    public static class SharefileTokenDoc {
        public byte[] blob;
    }

    public static class SharefileConnectorDoc {
        public byte[] blob;
    }

    private Object dataObject;
    private MAMServicesException mamServicesException;
    private AppState appState;
    private MAMServices.DeviceState deviceState;

    /** A Throwable makes a failed response; anything else (null too) is the call's result. */
    public MAMServicesResponse(Object result) {
        if (result instanceof MAMServicesException) {
            mamServicesException = (MAMServicesException) result;
        } else if (result instanceof Throwable) {
            mamServicesException = new MAMServicesException((Throwable) result);
        } else {
            dataObject = result;
        }
    }

    public MAMServicesException getMamServicesException() {
        return mamServicesException;
    }

    public Object getDataObject() {
        return dataObject;
    }

    public void setDataObject(Object dataObject) {
        this.dataObject = dataObject;
    }

    public MAMServices.DeviceState getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(MAMServices.DeviceState deviceState) {
        this.deviceState = deviceState;
    }

    public AppState getAppState() {
        return appState;
    }

    public void setAppState(AppState appState) {
        this.appState = appState;
    }

    private <T> T data(Class<T> type) {
        return type.isInstance(dataObject) ? type.cast(dataObject) : null;
    }

    public EnrollmentConfig getEnrollmentConfig() {
        return data(EnrollmentConfig.class);
    }

    public AccountsDoc getAccountsDoc() {
        return data(AccountsDoc.class);
    }

    public Policies getPoliciesDoc() {
        return data(Policies.class);
    }

    public ResourcesDoc getResourcesDoc() {
        return data(ResourcesDoc.class);
    }

    public STATicketDoc getSTATicketDoc() {
        return data(STATicketDoc.class);
    }

    public AAACCookieDoc getAAACCookieDoc() {
        return data(AAACCookieDoc.class);
    }

    @Override
    public String toString() {
        return "MAMServicesResponse{" + (mamServicesException != null ? mamServicesException : dataObject) + "}";
    }
}
