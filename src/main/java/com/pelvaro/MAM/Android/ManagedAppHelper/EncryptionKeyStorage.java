package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.pelvaro.client.pnagent.asynctasks.DelegatingAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.StartupInitializationTask;
import com.pelvaro.client.pnagent.asynctasks.parameters.StartupInitializationTaskParams;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.results.StartupInitializationTaskResult;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.mdx.lib.PolicyParser;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.HttpClient;

/**
 * Holds the per-profile, per-vault master key logic: the key is the SHA-1 of two server secrets,
 * and when the policy says "Offline" those secrets are kept in the database, AES-encrypted with a
 * locally generated 48-byte blob.
 */
public class EncryptionKeyStorage {
	private static final String TAG = "EncryptionKeyStorage";

	private Context mContext;
	private ProfileDatabase mDb;
	private int mProfileId;
	private String mPkgName; // caller's package name
	private String mVaultName;
	private boolean mEnableLogging;
	private HttpClient mHttpClient;
	private boolean mAllowOfflineKeys;
	private boolean mNeedAuthentication;

	/**
	 * Static method to determine whether encryption is enabled.
	 * 
	 * @param pp The PolicyParser object that describes your AppConfig
	 * @return true If encryption is enabled
	 */
	public static boolean isEncryptionEnabled(PolicyParser pp) {
		boolean isEnabled = true;
		String publicEncryption = pp.getString("PublicFileEncryptionEnum");
		String privateFileEncryption = pp.getString("PrivateFileEncryptionEnum");
		// Both policies must be exactly "Disabled" to turn encryption off; a missing value (null)
		// counts as enabled.
		if ("Disabled".equals(publicEncryption) && "Disabled".equals(privateFileEncryption)) {
			isEnabled = false;
			Log.i(TAG, "Encryption is disabled");
		} else {
			Log.i(TAG, "Encryption is enabled");
		}
		return isEnabled;
	}

	/**
	 * Static method to determine an app's security group vault name.
	 * 
	 * @param pp The PolicyParser object that describes your AppConfig
	 * @return vault name, or null if not in a security group
	 */
	public static String getSecurityGroupVaultName(PolicyParser pp) {
		String ret = null;
		if (pp != null) {
			String group = pp.getString("SecurityGroup");
			if (group != null) {
				// The group is trimmed and lower-cased, so " Sales " and "sales" map to the same
				// vault, "secgroup:sales".
				ret = "secgroup:" + group.trim().toLowerCase();
			}
		}
		return ret;
	}

	/**
	 * EncryptionKeyStorage constructor
	 * 
	 * @param context Caller's context
	 * @param db ProfileDatabase object
	 * @param profileId Profile id to be associated with keys
	 * @param pkgName Caller's package name
	 * @param vaultName App's vault name
	 * @param pp PolicyParser object clients' AppConfig
	 */
	public EncryptionKeyStorage(Context context, ProfileDatabase db, int profileId, String pkgName, String vaultName,
			PolicyParser pp) {
		mContext = context;
		mDb = db;
		mProfileId = profileId;
		mPkgName = pkgName;
		mVaultName = vaultName;

		mEnableLogging = !pp.getBoolean("DisableLogging");
		// Any value other than exactly "Offline", including null, disables offline keys.
		mAllowOfflineKeys = "Offline".equals(pp.getString("EncryptionKeys"));
		// This runs on every construction, so switching the policy away from "Offline" clears the
		// stored secrets the next time an instance is built.
		if (!mAllowOfflineKeys)
			eraseStoredSecrets(); // caller no longer wishes to store secrets
	}

	/**
	 * Set vault name to be used in constructing database/server keys. Normally this will already be passed via the constructor.
	 * However, if a series of objects use different vaults via the same constructor instance, this method can tell
	 * the object which vault is currently in use.
	 */
	public void setVaultName(String vaultName) {
		mVaultName = vaultName;
	}

	/**
	 * Set HTTP client to be used if keys must be fetched from the server. Optional parameter - it not set,
	 * the EncryptionKeyStorage instance will get its own.
	 */
	public void setHttpClient(HttpClient client) {
		mHttpClient = client;
	}

	/**
	 * If the getEncryptionKeys method fails to return keys, the caller may need to authenticate;
	 * this is not related to offline encryption; it depends on the jailbreak/anti-hammering service.
	 * This method returns true if authentication is needed.
	 */
	public boolean getNeedAuthentication() {
		return mNeedAuthentication;
	}

	/**
	 * As does getEncryptionKeys below, this method returns the (vaultName, profileId)-specific
	 * master encryption key. Unlike the other method, this stores the key in the supplied bundle
	 * rather than returning it. If the key cannot be obtained, this method will attempt to
	 * indicate whether jailbreak authentication is needed.
	 * 
	 * @param bundle The bundle in which to store the key.
	 * If the key was obtained, it will be stored in the bundle as a byte array at key "Mam_Encryption_Key"
	 * or "Mam_Encryption_Key-vault-<vaultname>". If the key was not obtained and the jailbreak/anti-hammering
	 * service wants the user to authenticate, the bundle will contain an entry "NeedsAuthentication" set to true.
	 */
	public void getEncryptionKeys(Bundle bundle) {
		logVerbose("getKeys entry");
		// A profile id of -1 marks an invalid profile; the bundle is left untouched in that case.
		if (mProfileId == -1) {
			logError("Can't get keys; bad profile id");
		} else {
			byte[] key;
			// This is reset on each call, so the flag only reflects the most recent online
			// attempt.
			mNeedAuthentication = false;
			key = getEncryptionKeysOffline();
			if (key != null) {
				putKeyIntoBundle(bundle, key);
			} else {
				key = getEncryptionKeysOnline();
				if (key != null) {
					logInfo("Got encryption keys online");
					putKeyIntoBundle(bundle, key);
				} else {
					logInfo("Could not get encryption keys online");
					if (mNeedAuthentication) {
						bundle.putBoolean("NeedsAuthentication", true);
					}
				}
			}
		}
	}

	/**
	 * Helper function to put a key into a bundle.
	 */
	private void putKeyIntoBundle(Bundle bundle, byte[] key) {
		// The app's own vault uses the plain key name; any other vault, for example a security
		// group, gets a per-vault name so several keys can share one bundle.
		if(mPkgName.equals(mVaultName))
		{
			bundle.putByteArray("Mam_Encryption_Key", key);
		}
		else
		{
			bundle.putByteArray("Mam_Encryption_Key-vault-" + mVaultName, key);
		}
	}

	/**
	 * This method returns the (vaultName, profileId)-specific master encryption key.
	 * If offline keys are allowed and secrets were stored earlier, the key is calculated
	 * from those stored secrets. Otherwise the secrets are fetched from the server; when
	 * offline keys are allowed, they are then stored (encrypted) for later offline use.
	 * 
	 * @return The encryption key, or null if the key cannot be obtained (for example because
	 * the jailbreak/anti-hammering service wants the user to authenticate).
	 */
	public byte[] getEncryptionKeys() {
		logVerbose("getKeys entry");
		byte[] key;
		if (mProfileId == -1) {
			logError("Can't get keys; bad profile id");
			key = null;
		} else {
			mNeedAuthentication = false;
			key = getEncryptionKeysOffline();
			if (key == null) {
				key = getEncryptionKeysOnline();
				if (key != null) {
					logInfo("Got encryption keys online");
				} else {
					logInfo("Could not get encryption keys online");
				}
			}
		}
		return key;
	}

	/**
	 * Helper method to get the encryption key from the database
	 * 
	 * @return The key if possible, or else null
	 */
	private byte[] getEncryptionKeysOffline() {
		byte[] key = null;
		if (mAllowOfflineKeys) {
			byte[][] secrets = retrieveSecrets();
			// Stored secrets are used only when both halves are present; a partial row falls
			// through to the server.
			if (secrets != null && secrets.length == 2 && secrets[0] != null && secrets[1] != null) {
				key = calculateKey(secrets[0], secrets[1]);
				if (key != null) {
					logInfo("Returning saved offline key");
				} else {
					logInfo("Could not calculate offline key");
				}
			} else {
				logInfo("No saved keys");
			}
		}
		return key;
	}

	/**
	 * Helper method to get encryption keys from the server
	 * 
	 * @return the key if possible, or else null
	 */
	private byte[] getEncryptionKeysOnline() {
		byte[] key = null;
		logInfo("Creating EncryptionKeyManager instance for app " + mPkgName + ", vault name " + mVaultName);
		ProfileData profileData = null;
		// The result may be null if the profile id is -1; it is passed on to EncryptionKeyManager
		// without a check.
		MAMAuthInfo mamAuthInfo = MAMAuthInfo.getMAMAuthInfo(mDb, mProfileId);
		// TODO could we save this instance and use it for all EncryptionKeyStorage instances?
		AuthInfo authInfo = new AuthInfo();
		if (authInfo.loadFromDatabase(mContext, mProfileId))
			profileData = authInfo.wProfileData;
		if (profileData != null) {
			try {
				HttpClient httpClient = mHttpClient; // may have been set by the client

				// When no client was supplied, a startup task is run and waited on with get(),
				// which blocks the calling thread until the task finishes.
				if (httpClient == null) {
					// Get an http client to use for this connection.
					String action = "EncryptionKeyStorage.StartupInitialization.";
					IAsyncTask<StartupInitializationTaskParams, Void, StartupInitializationTaskResult> startupTaskRunner = DelegatingAsyncTask
							.create(new StartupInitializationTask(profileData, false),
									IAsyncTask.Impl.getTaskLogger(action));
					StartupInitializationTaskResult startupResult = startupTaskRunner.execute(
							new StartupInitializationTaskParams(mContext, null)).get();
					httpClient = startupResult.m_httpClient;
				}

				logDebug("Creating EncryptionKeyManager");
				EncryptionKeyManager enckm = new EncryptionKeyManager(profileData, mProfileId, mDb, mamAuthInfo,
						mVaultName, httpClient, mEnableLogging);
				if (enckm.needAuthentication()) {
					mNeedAuthentication = true;
					// TODO would like to call jailbreak service from here to do authentication
				} else {
					// Try to get keys from the server
					logDebug("Calling retrieveKeys");
					enckm.retrieveKeys();
					logDebug("retrieveKeys returned");
					// The key is computed only when the server reported success; otherwise this
					// method returns null.
					if (enckm.retrieveKeyFlag) {
						byte[] secret1 = decode64(enckm.getMamKey1());
						byte[] secret2 = decode64(enckm.getMamKey2());
						key = calculateKey(secret1, secret2);
						// Secrets are persisted only after they produce a key, so an unusable pair
						// is never stored.
						if (key != null && mAllowOfflineKeys) {
							storeSecrets(secret1, secret2);
						}
					}
				}
			} catch (IllegalStateException e) {
				logError("Could not get httpClient from StartupInitializationTask");
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		} else {
			logError("Invalid Profile");
		}
		return key;
	}

	/**
	 * Helper function to store the two secrets, AES-encrypted, so the key can be re-created offline.
	 * 
	 * @param secret1
	 * @param secret2
	 */
	private void storeSecrets(byte[] secret1, byte[] secret2) {
		logInfo("Storing secrets");
		byte[] randomSecret = null;
		Cursor c = mDb.getMamOfflineKey(mProfileId, mVaultName);
		// An existing 48-byte blob is reused so the stored row keeps one key and IV set; any other
		// length is replaced.
		if (c.moveToFirst()) {
			randomSecret = c.getBlob(c.getColumnIndex("GeneralSecret"));
		}
		c.close();

		// TODO Calling this randomSecret is a bad name. In fact, it is just the encryption key
		// and two IVs concatenated together. Probably "encryptorAndTwoIvs" would
		// be a better name.
		if (randomSecret == null || randomSecret.length != 48) {
			randomSecret = new byte[48];
			
			try {
				// A SecurityException from this setup step is logged and ignored, and SecureRandom
				// is still used.
				PRNGFixes.apply();
			} catch (SecurityException e) {
				logInfo("Can not apply the fix");
			}
			
			SecureRandom sr = new SecureRandom();
			sr.nextBytes(randomSecret);
		}
		// Layout of the 48 bytes: 0-15 AES-128 key, 16-31 IV for secret 1, 32-47 IV for secret 2.
		byte[] encKey = Arrays.copyOfRange(randomSecret, 0, 16);
		byte[] iv1 = Arrays.copyOfRange(randomSecret, 16, 32);
		byte[] iv2 = Arrays.copyOfRange(randomSecret, 32, 48);
		byte[] encSecret1 = encryptOrDecrypt(secret1, Cipher.ENCRYPT_MODE, encKey, iv1);
		byte[] encSecret2 = encryptOrDecrypt(secret2, Cipher.ENCRYPT_MODE, encKey, iv2);
		if (encSecret1 != null && encSecret2 != null) {
			// Update is tried first; insert is used only when no row was changed, which keeps one
			// row per (profile, vault).
			if (mDb.updateMamOfflineKey(mProfileId, mVaultName, encSecret1, encSecret2, randomSecret) > 0) {
				logInfo("Updated secrets");
			} else {
				if (mDb.insertMamOfflineKey(mProfileId, mVaultName, encSecret1, encSecret2, randomSecret) > 0) {
					logInfo("Inserted secrets");
				} else {
					logError("Could not store secrets??");
				}
			}
		}
	}

	/**
	 * Helper method to ensure that if caller no longer desires to store secrets, they are removed
	 * from the database.
	 */
	private void eraseStoredSecrets() {
		logInfo("Erasing stored secrets");
		// TODO should this be called with mPkgName, or with mVaultName?
		if(mPkgName.equals(mVaultName))
		{
			mDb.updateAppMamSecrets(mPkgName, null, null, null);
			mDb.deleteOfflineKey(mProfileId, mPkgName);
		}
	}

	/**
	 * Helper function to retrieve and decrypt the stored secrets that are used to construct the master key.
	 * 
	 * @return the secrets in a two-dimensional array, or null if they cannot be obtained
	 */
	private byte[][] retrieveSecrets() {
		logInfo("Retrieving secrets");

		byte[][] ret = null;
		byte[] encSecret1 = null;
		byte[] encSecret2 = null;
		byte[] randomSecret = null;
		if (mAllowOfflineKeys) {
			String[] columns = { "Secret1", "Secret2", "GeneralSecret" };
			Cursor packageCursor = mDb.getMamOfflineKey(mProfileId, mVaultName);
			if (packageCursor.moveToFirst()) {
				encSecret1 = packageCursor.getBlob(packageCursor.getColumnIndex(columns[0]));
				encSecret2 = packageCursor.getBlob(packageCursor.getColumnIndex(columns[1]));
				randomSecret = packageCursor.getBlob(packageCursor.getColumnIndex(columns[2]));
			}
			packageCursor.close();
			// For the app's own vault, a missing or invalid offline-key row falls back to the
			// per-package secrets in the mam table.
			if(mPkgName.equals(mVaultName))
			{
				if (encSecret1 == null || encSecret2 == null || randomSecret == null || randomSecret.length != 48) {
					packageCursor = mDb.getMAMPackageCursor(mPkgName, columns);
					if (packageCursor.moveToFirst()) {
						encSecret1 = packageCursor.getBlob(packageCursor.getColumnIndex(columns[0]));
						encSecret2 = packageCursor.getBlob(packageCursor.getColumnIndex(columns[1]));
						randomSecret = packageCursor.getBlob(packageCursor.getColumnIndex(columns[2]));
					}
					packageCursor.close();
				}
			}
		}
		// A blob that is not exactly 48 bytes cannot be split into key and IVs, so it is treated
		// as having no secrets.
		if (encSecret1 == null || encSecret2 == null || randomSecret == null || randomSecret.length != 48) {
			logInfo("retrieveSecrets: No secrets to retrieve");
		} else {
			byte[] encKey = Arrays.copyOfRange(randomSecret, 0, 16);
			byte[] iv1 = Arrays.copyOfRange(randomSecret, 16, 32);
			byte[] iv2 = Arrays.copyOfRange(randomSecret, 32, 48);
			byte[] secret1 = encryptOrDecrypt(encSecret1, Cipher.DECRYPT_MODE, encKey, iv1);
			byte[] secret2 = encryptOrDecrypt(encSecret2, Cipher.DECRYPT_MODE, encKey, iv2);
			if (secret1 != null && secret2 != null) {
				logInfo("retrieveSecrets: Retrieved secrets");
				ret = new byte[][] { secret1, secret2 };
			} else {
				logError("retrieveSecrets: Encountered a problem retrieving secrets.");
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * This method will be called whenever a row is added to the mam table.
	 * If "encryption keys" policy is set to "offline" at that time,
	 * it can prepare for offline encryption, if keys can be obtained.
	 */
	public static void mamTableRowAdded(String pkgName, ProfileDatabase mDb) {
		/*
		 * TODO - This is a placeholder for code that would get keys from the server and store them
		 * at the time the mam table row is added, rather than lazily later
		 */
	}

	/**
	 * Helper method to calculate an encryption key (using SHA1).
	 * 
	 * @param secret1 First secret key
	 * @param secret2 Second secret key
	 * @return Encryption key if successful, or else null.
	 */
	private static byte[] calculateKey(byte[] secret1, byte[] secret2) {
		byte[] key = null;
		if (secret1 != null && secret2 != null) {
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				md.update(secret1);
				md.update(secret2);
				key = md.digest();
			} catch (RuntimeException e) {
			} catch (NoSuchAlgorithmException e) {
			}
		}
		return key;
	}

	/**
	 * Helper method - for debugging.
	 */
	private static String byteArrayToString(byte[] bArray) {
		String ret;
		if (bArray == null) {
			ret = "(null)";
		} else if (bArray.length == 0) {
			ret = "(empty)";
		} else {
			StringBuffer sb = new StringBuffer(bArray.length * 2);
			for (byte b : bArray) {
				sb.append(String.format("%02x", b));
			}
			ret = sb.toString();
		}
		return ret;
	}

	/**
	 * Use this for doing two-way encryption of stored secrets. This is a different use
	 * of encryption from the master key that is calculated from the secrets; that is a one-way
	 * encryption. We do not want stored keys in the clear, but if we store them encrypted with
	 * an encryption key, we must be able to recover that key; hence two-way encryption.
	 */
	private byte[] encryptOrDecrypt(byte[] input, int opmode, byte[] keyBytes, byte[] ivBytes) {
		// A failure is logged and returns null; callers treat null as "no key".
		byte[] ret = null;
		try {
			Key key = new SecretKeySpec(keyBytes, "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(opmode, key, ivSpec);
			byte[] temp = cipher.doFinal(input);
			ret = temp;
		} catch (GeneralSecurityException gse) {
			logError("Caught " + gse.getClass().getName());
			logError(gse.toString());
		}
		return ret;
	}

	/**
	 * Everything from the first '=' onward is dropped before decoding. A string that starts with
	 * '=' (index 0) is left unchanged.
	 */
	private static byte[] decode64(String encoded) {
		String stripped = encoded;
		int firstEquals = encoded.indexOf('=');
		if (firstEquals > 0) {
			stripped = encoded.substring(0, firstEquals);
		}
		return Base64.decode(stripped, Base64.DEFAULT);
	}

	
	
	/* The following are for debugging only */
	private void logVerbose(String msg) {
		if (mEnableLogging)
			Log.v(TAG, msg);
	}

	private void logInfo(String msg) {
		if (mEnableLogging)
			Log.i(TAG, msg);
	}

	private void logError(String msg) {
		if (mEnableLogging)
			Log.e(TAG, msg);
	}

	private void logDebug(String msg) {
		if (mEnableLogging)
			Log.d(TAG, msg);
	}

}
