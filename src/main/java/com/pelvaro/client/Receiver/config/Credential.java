/*
 * Immutable credential that also keeps a Ctx1Codec-encoded copy of the password.
 */
package com.pelvaro.client.Receiver.config;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.pnagent.codec.Ctx1Codec;

/**
 * Holds the user name, password and domain used for authentication
 */

public class Credential {

    @NonNull
    private final String mUserName;

    @Nullable
    private final String mPassword;

    @Nullable
    private final String mDomain;

    @Nullable
    private final String mCtx1EncodedPassword;

    public Credential(@NonNull String username,
                      @Nullable String password,
                      @Nullable String domain) {
        mUserName = username;
        mPassword = password;
        mDomain = domain;
        // Encoded once here from the possibly null password, so getCtx1Password returns this
        // stored copy and never re-encodes; username must be non-null while password and domain
        // may be null.
        mCtx1EncodedPassword = Ctx1Codec.encodeString(mPassword);
    }

    @NonNull
    public String getUserName() {
        return mUserName;
    }

    @Nullable
    public String getPassword() {
        return mPassword;
    }

    @Nullable
    public String getCtx1Password(){return mCtx1EncodedPassword; }

    @Nullable
    public String getDomain() {
        return mDomain;
    }
}
