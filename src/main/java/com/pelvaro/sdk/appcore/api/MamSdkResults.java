/*
 * Carries the outcome of one asynchronous call as public fields with no logic. A call fills the
 * fields it concerns, and any it leaves unset keep their default null.
 */
package com.pelvaro.sdk.appcore.api;

import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.vpn.MvpnConfiguration;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.mamservices.api.ResourcesDoc;
import com.pelvaro.sdk.mamservices.model.EnrollmentConfig;

import java.util.Map;

/**
 * What an asynchronous MAM SDK call returns; a null mamSdkException means success.
 */
public class MamSdkResults {
    public MamSdkException mamSdkException;
    public Policies policies;
    public Map<String, String> properties;
    public ResourcesDoc resources;
    public String staTicket;
    public String aaacCookie;
    public String gatewayAuthToken;
    public MvpnConfiguration mvpnConfiguration;
    public EnrollmentConfig enrollmentConfig;
}
