/*
 * Activity that checks a password offline for the managed app that started it. onCreate identifies
 * the caller, loads its profile's auth info and the app's name and icon, clears the offline auth
 * flag and shows a credentials dialog. On OK it encrypts a stored random number with a key derived
 * from the entered password and compares the result with the stored encrypted value. The outcome,
 * app info and auth state go back to the caller as the activity result. The static setNumbers and
 * saveRandomNumbers create and persist that number pair; they share static fields, so setNumbers
 * must run first.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AuthenticateOffline extends Activity {

    public static final String TAG = "AuthenticateOffline";

    private AuthInfo mAuthInfo;
    private String mAppPackage;
    private ProfileDatabase mDb;
    private AlertDialog mCredentialsDialog;
    private int profileId;
    /**
     * Static and shared between setNumbers and saveRandomNumbers; these hold the latest generated
     * pair until it is saved.
     */
    private static int randomNumber;
    private static int encryptedRandomNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDb = ProfileDatabase.obtainProfileDatabase(this);
        // getCallingPackage is non-null only when the activity was started for a result, so a
        // plain start cancels at once.
        mAppPackage = getCallingPackage();
        if(mAppPackage == null) {
            cancel();
        } else {
            profileId = ManagedAppHelperService.getProfileId(getPackageManager(), mDb, mAppPackage);
            mAuthInfo = new AuthInfo();
            mAuthInfo.loadFromDatabase(this, profileId);

            String appName = "";
            Bitmap appIcon = null;

            Cursor appCursor = mDb.getMAMPackageCursor(mAppPackage, profileId);
            // Only the first row is read. If nothing matches, the dialog has an empty title and no
            // icon.
            if(appCursor.moveToFirst()) {

                appName = appCursor.getString(appCursor.getColumnIndex("fname"));
                byte[] b = appCursor.getBlob(appCursor.getColumnIndex("icon"));

                if (b != null)
                    appIcon = BitmapFactory.decodeByteArray(b, 0, b.length);
            }
            appCursor.close();
            // Cleared before the dialog opens, so the flag ends up true only if a later OK passes
            // authenticate.
            mDb.setMAMOfflineAuthFlag(profileId, false);
            mCredentialsDialog = getCredentialsDialog(appName, appIcon);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the activity layout is set again here; the credentials dialog is not rebuilt.
        if (Platform.isTabletDevice(this)) {
            setContentView(R.layout.tablet_cr_mam_logon);
        } else {
            setContentView(R.layout.phone_cr_mam_logon);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog before the activity goes away, then releases the database obtained
        // in onCreate. That database is obtained even when the caller was unknown.
        if(mCredentialsDialog != null) {
            mCredentialsDialog.dismiss();
            mCredentialsDialog = null;
        }
        ProfileDatabase.releaseProfileDatabase(mDb);
        super.onDestroy();
    }

    private AlertDialog getCredentialsDialog(String appName, Bitmap appIcon) {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.mamlogondialog, null);

        EditText descr = (EditText) textEntryView
                .findViewById(R.id.logonActivity_description_textView);
        descr.setText( mAuthInfo.wProfileName );
        descr.setFocusable(false);

        Drawable icon = null;

        if(appIcon != null) {
            icon = new BitmapDrawable(getResources(), appIcon);
        }

        EditText editTextUser = (EditText) textEntryView
                .findViewById(R.id.mam_logong_dialog_ET_user);
        editTextUser.setText(mAuthInfo.wProfileData.m_userName);
        // A user name or domain already stored in the profile is shown read-only; an empty one
        // stays editable.
        editTextUser.setFocusable(TextUtils.isEmpty(mAuthInfo.wProfileData.m_userName));

        EditText editTextDomain = (EditText) textEntryView
                .findViewById(R.id.mam_logong_dialog_ET_domain);
        editTextDomain.setText(mAuthInfo.wProfileData.m_domain);
        editTextDomain.setFocusable(TextUtils.isEmpty(mAuthInfo.wProfileData.m_domain));

        EditText editTextPasswd = (EditText) textEntryView
                .findViewById(R.id.mam_logong_dialog_ET_password);
        editTextPasswd.setFocusable(true);


        AlertDialog credDialog = new AlertDialog.Builder(this)
                .setTitle(appName)
                .setView(textEntryView)
                .setIcon(icon)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        cancel();
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // The fields are looked up again from the inflated view when OK is
                                // pressed. okPressed decides the result from the password alone.
                                EditText editTextUser = (EditText) textEntryView
                                        .findViewById(R.id.mam_logong_dialog_ET_user);
                                EditText editTextPasswd = (EditText) textEntryView
                                        .findViewById(R.id.mam_logong_dialog_ET_password);

                                String userName = editTextUser.getText()
                                        .toString();
                                String password = editTextPasswd.getText()
                                        .toString();
                                okPressed(userName, password);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                cancel();
                                dialog.dismiss();
                            }
                        }).create();
        // Touching outside the dialog does not dismiss it. Back still fires the cancel listener,
        // which reports CANCELLED.
        credDialog.setCanceledOnTouchOutside(false);

        credDialog.show();
        return credDialog;
    }


    /**
     * The result code is always RESULT_OK; success or failure travels in the AuthResult extra, and
     * the database flag records it for the profile.
     */
    private void okPressed(String username, String password) {
        Bundle bundle = new Bundle();
        Intent it = new Intent();
        bundle.putSerializable("AuthenticationType", MAMAppInfo.AuthenticationType.OFFLINE);
        if(authenticate(password)) {
            bundle.putSerializable("AuthResult", MAMAppInfo.AuthResult.SUCCESSFUL);
            mDb.setMAMOfflineAuthFlag(profileId, true);
        }
        else {
            bundle.putSerializable("AuthResult", MAMAppInfo.AuthResult.CREDENTIAL_ERROR);
            mDb.setMAMOfflineAuthFlag(profileId, false);
        }
        // These helpers add app info and auth state to the same bundle, and they run after the
        // flag has been written.
        ManagedAppHelperService.getApplicationInfo(this, mAppPackage, mDb, bundle);
        ManagedAppHelperService.getAuthState(this, profileId, mDb, bundle);
        it.putExtras(bundle);
        setResult(RESULT_OK, it);
        finish();
    }

    /**
     * Also reached from onCreate when there is no calling package. The helpers are then skipped,
     * since no package is known and profileId is still 0.
     */
    private void cancel() {
        Bundle bundle = new Bundle();
        Intent it = new Intent();
        bundle.putSerializable("AuthenticationType", MAMAppInfo.AuthenticationType.OFFLINE);
        bundle.putSerializable("AuthResult", MAMAppInfo.AuthResult.CANCELLED);
        bundle.putBoolean("LoggedOn", false);
        if(mAppPackage != null){
            ManagedAppHelperService.getApplicationInfo(this, mAppPackage, mDb, bundle);
            ManagedAppHelperService.getAuthState(this, profileId, mDb, bundle);
        }
        it.putExtras(bundle);
        setResult(RESULT_OK, it);
        finish();
    }

    /**
     * Hashes the password's UTF-8 bytes with SHA-1 and keeps the first 16 bytes as an AES-128 key.
     * It then encrypts the 4-byte big-endian form of randomNumber with AES/CBC/PKCS7Padding and
     * returns the first 4 ciphertext bytes as a big-endian int. The 4-byte input gets 12 bytes of
     * padding to fill one 16-byte block, so 12 of the 16 output bytes are dropped. Because the IV
     * comes from the key, the same password and number always give the same value, which
     * authenticate relies on.
     */
    private static int generateEncryptedRandomNumber(String password, int randomNumber){
        int result = 0;
        try
        {
            SecretKey secretKey;

            byte[] key = (password).getBytes("UTF-8");
            MessageDigest sha;
            sha = MessageDigest.getInstance("SHA-1");
            key = sha.digest(key);
            // SHA-1 yields 20 bytes, so copyOf drops the last 4.
            key = Arrays.copyOf(key, 16 ); // use only first 128 bit
            secretKey = new SecretKeySpec(key, "AES");

            /**
             * Below setups the encryption algorithm for AES, sets it a CBC "Cipher Block Chaining Mode" and a pattern for padding bits
             */
            Cipher cipher;
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            /**
             * Uses the key itself as the initialisation vector.
             */
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(key));
            byte[] bArray = cipher.doFinal(ByteBuffer.allocate(4).putInt(randomNumber).array());
            result = ByteBuffer.wrap(bArray).getInt();
            // The ciphertext buffer is zeroed once its int has been extracted.
            Arrays.fill(bArray, (byte) 0);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        // Stays 0 when any crypto step threw, because every exception is only printed.
        return result;
    }

    private boolean authenticate(String password){
        /**
         * The stored random number is encrypted with a key derived from the given password;
         * the password is correct if the result matches the stored encrypted random number.
         */

        int encryptedRandomNumberFromDB = mDb.getEncryptedRandomNumberForOfflineMAMAuth(profileId);
        // Both stored values are read for the current profileId on each call.
        int randomNumberFromDB = mDb.getRandomNumberForOfflineMAMAuth(profileId);

        int genratedEncrytedRandomNumber = generateEncryptedRandomNumber(password,randomNumberFromDB);

        if(encryptedRandomNumberFromDB == genratedEncrytedRandomNumber){
            return true;
        }

        return false;
    }

    /**
     * Puts a fresh random number and its encryption under the password into the static fields.
     * Nothing is stored until saveRandomNumbers runs. A SecurityException from PRNGFixes.apply is
     * logged and generation still goes ahead.
     */
    public static void setNumbers(String password){

        try {
            // Applies the PRNG fixes for poorly seeded randomness on some Android devices.
            PRNGFixes.apply();
        } catch (SecurityException e) {
            Log.w(AuthenticateOffline.class.getSimpleName(), "Can not apply the fix");
        }
        randomNumber = new SecureRandom().nextInt();
        randomNumber = new SecureRandom().nextInt();

        encryptedRandomNumber = generateEncryptedRandomNumber(password,randomNumber);
    }

    /**
     * Writes whatever the last setNumbers call left in the static fields. If setNumbers has not
     * run in this process, both values are 0.
     */
    public static void saveRandomNumbers(int profileId, ProfileDatabase mDb){
        mDb.setEncryptedRandomNumbersForOfflineMAMAuth(profileId, randomNumber, encryptedRandomNumber);
    }
}
