/*
 * Holds one account's identity and session values as public mutable fields. The nine-argument
 * constructor fills most of them at once, the no-argument constructor leaves them for callers to
 * set, and plain getters read them back.
 */
package com.pelvaro.client.data;

public class DataAccount {
    public String id;
    public int profileId;
    public String deviceid;
    public String encauth;
    public String firstname;
    public String lastname;
    public boolean isSSOAccount;
    public int dataAccountId;
    public String Subdomain;
    public String CompanyName;
    public String authid;
    public String homefolder;
    public boolean isFirstTimeRegistration;

    /**
     * Fills nine fields from the arguments. CompanyName, authid and homefolder stay null, and
     * isFirstTimeRegistration starts false.
     */
    public DataAccount(String userId, int profileId, String deviceId, String encAuth, String userFname, String userLname, boolean isSSO, int dataaccountID, String SubDomain) {
        this.id = userId;
        this.profileId = profileId;
        this.deviceid = deviceId;
        this.encauth = encAuth;
        this.firstname = userFname;
        this.lastname = userLname;
        this.isSSOAccount = isSSO;
        this.dataAccountId = dataaccountID;
        this.Subdomain = SubDomain;
        this.isFirstTimeRegistration = false;
    }

    /**
     * Leaves every String null and every int zero, so callers must assign the public fields
     * directly before the getters return anything useful.
     */
    public DataAccount() {
        this.isFirstTimeRegistration = false;
    }


    public String getUserId() {
        return this.id;
    }

    public String getDeviceId() {
        return this.deviceid;
    }

    public String getEncAuth() {
        return this.encauth;
    }

    public String getSubDomain() {
        return this.Subdomain;
    }

    public String getCompanyName() {
        return this.CompanyName;
    }

    public String getAuthId() {
        return this.authid;
    }

    public int getProfileId() {
        return this.profileId;
    }

    /**
     * Returns the homefolder field, which neither constructor sets.
     */
    public String getHomeFolderId() {
        return this.homefolder;
    }

    public String getUserFirstName() {
        return this.firstname;
    }

    public String getUserLastName() {
        return this.lastname;
    }

    public boolean isSSOAccount() {
        return this.isSSOAccount;
    }

    public int getDataAccountId() {
        return this.dataAccountId;
    }
}
