/*
 * Stores Authorization entities with a keystore-backed cipher around abstract database methods.
 * The save paths encrypt the tenant string into eventHubTokenEncryptedData and then call
 * insertAuthorizationRow or updateAuthorizationRow. The read paths run findByTrackerId or
 * findAllValid and then decrypt that blob back into tenant. Subclasses supply only the four
 * abstract methods, while the public ones set the encrypt-then-write and read-then-decrypt order.
 * Cipher failures are logged and swallowed, so a save or read still finishes with the blob or
 * tenant left as it was.
 */
package app.dao;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.crypto.Encryptor;
import app.crypto.KeystoreEncryption;

import com.pelvaro.cas.database.entity.Authorization;

import java.util.List;

public abstract class AuthorizationDao {

    /**
     * One cipher instance, taken from KeystoreEncryption when the DAO is built, serves every
     * encrypt and decrypt call below.
     */
    private final Encryptor cipher = KeystoreEncryption.getInstance();

    // Encrypts the plain token of each authorization into the blob column before it is written.
    private void encryptTokens(Context context, Authorization... authorizations) {
        for (Authorization authorization : authorizations) {
            // TextUtils.isEmpty is true for both null and empty tenant, so such entities keep
            // whatever blob they already had.
            if (authorization != null && !TextUtils.isEmpty(authorization.getTenant())) {
                try {
                    // getBytes here and new String in decryptToken both use the platform default
                    // charset, so the round trip holds only while that charset stays the same.
                    authorization.setEventHubTokenEncryptedData(
                            cipher.encrypt(authorization.getTenant().getBytes())
                    );
                } catch (Exception e) {
                    Log.e(AuthorizationDao.class.getSimpleName(), "saveEventHubTokenInAndroidKeyStore: Could not encrypt and save", e);
                }
            }
        }
    }

    // Restores the plain token from the encrypted blob after a read.
    private void decryptToken(Context context, Authorization authorization) {
        if (authorization != null && authorization.getEventHubTokenEncryptedData() != null) {
            try {
                byte[] decrypted = cipher.decrypt(authorization.getEventHubTokenEncryptedData());
                authorization.setTenant(new String(decrypted));
            } catch (Exception e) {
                Log.e(AuthorizationDao.class.getSimpleName(), "updateEventHubTokenFromAndroidKeyStore: Could not decrypt", e);
            }
        }
    }

    private void decryptTokens(Context context, List<Authorization> authorizations) {
        for (Authorization authorization : authorizations) {
            decryptToken(context, authorization);
        }
    }

    public abstract Authorization findByTrackerId(int userTrackId);

    public Authorization getAuthorization(Context context, int userTrackId) {
        Authorization authorization = findByTrackerId(userTrackId);
        decryptToken(context, authorization);
        return authorization;
    }

    public abstract List<Authorization> findAllValid();

    public List<Authorization> getAllAuthorizations(Context context) {
        List<Authorization> authorizations = findAllValid();
        decryptTokens(context, authorizations);
        return authorizations;
    }

    public long insertAuthorization(Context context, Authorization authorization) {
        encryptTokens(context, authorization);
        long id = insertAuthorizationRow(authorization);
        // Copying the returned id onto the entity lets a later updateAuthorization match this row
        // by _id.
        authorization.setId(id);
        return id;
    }

    public abstract long insertAuthorizationRow(Authorization authorization);

    public int updateAuthorization(Context context, Authorization authorization) {
        encryptTokens(context, authorization);
        return updateAuthorizationRow(authorization);
    }

    public abstract int updateAuthorizationRow(Authorization authorization);
}
