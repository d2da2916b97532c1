/*
 * Converts tokens to table rows and back, encrypting the seed with the key from DeviceIdStore2 and
 * guarding each row with a keyed hash. On write, toContentValues encrypts the seed, hashes the
 * serialized token info followed by the ciphertext, and stores both. On read, readRecord decrypts
 * the seed, rebuilds the Token, recomputes the hash over the stored ciphertext and rejects the row
 * if it differs from the stored hash. Both directions must hash the same inputs in the same order
 * with the same key, or every stored row fails to load.
 */
package com.rsa.securidlib.android.deviceid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.rsa.securidlib.android.hash.KeyedHasher;
import com.rsa.securidlib.util.SecureBytes;
import com.rsa.securidlib.crypto.CryptoManager;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SerializationException;
import com.rsa.securidlib.tokenstorage.Token;

import java.util.Arrays;
import java.util.Vector;

public class TokenMapper
{

    private DeviceIdStore2 keyProvider;

    /**
     * Accepts only a non-empty cursor already positioned on a row; it reads that single row and
     * leaves the cursor where it is.
     */
    public Token fromCursor(Cursor c) throws InvalidParameterException, EncryptFailException, DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException
    {
        if (null == c || 0 == c.getCount() || c.isBeforeFirst() || c.isAfterLast())
            throw new InvalidParameterException();

        return readRecord(c);
    }
    
    public void toContentValues(Token tkn, ContentValues v) throws InvalidParameterException,
    		DecryptFailException, EncryptFailException, CryptoInitializationException, DeviceIDInaccessibleException{
        if (null == v || null == tkn)
            throw new InvalidParameterException();

        v.put(TokenColumn.SERIAL_NUMBER.getColumnName(),tkn.getInfo().getSerialNumber());
        v.put(TokenColumn.NICKNAME.getColumnName(),tkn.getInfo().getNickname());
        v.put(TokenColumn.EXPIRATION_DATE.getColumnName(), tkn.getInfo().getExpirationDate());
        v.put(TokenColumn.PIN_TYPE.getColumnName(),tkn.getInfo().getType());
        v.put(TokenColumn.PRN_PERIOD.getColumnName(),tkn.getInfo().getInterval());
        v.put(TokenColumn.PRN_LENGTH.getColumnName(),tkn.getInfo().getLength());

        // The plain seed bytes are wiped right after encryption so only the ciphertext stays in
        // memory.
        byte[] uew = tkn.getSeed().getBytes() ;
        byte[] seed =  CryptoManager.getInstance().encrypt(uew, keyProvider.getKey());
        SecureBytes.wipe(uew);


        // The hash covers the ciphertext, not the plain seed, so readRecord can recompute it from
        // the stored blob alone.
        byte token_hash[] = computeTokenHash(tkn, seed);
        v.put(TokenColumn.ROOT_SEED.getColumnName(),seed);
        
        v.put(TokenColumn.OTP_MODE.getColumnName(), tkn.getInfo().getMode());
        v.put(TokenColumn.DEVICE_BINDING_DATA.getColumnName(), tkn.getInfo().getDeviceBindingData());
        v.put(TokenColumn.TOKEN_HASH.getColumnName(), token_hash);



    }
    private byte[] computeTokenHash(Token tkn, byte[] seed) throws CryptoInitializationException,  InvalidParameterException, DecryptFailException, DeviceIDInaccessibleException
    {
        if (null == tkn || null == seed)
            throw new InvalidParameterException();
        
        // Keyed with the same device key as the encryption, so a row copied from another device,
        // or read under a changed key, fails the comparison.
        KeyedHasher token_hasher = new KeyedHasher(keyProvider.getKey());

        try {
            token_hasher.update(tkn.getInfo().serialize());
        } catch (SerializationException e) {

            // A serialization failure is reported as InvalidParameterException rather than
            // propagated.
            throw new InvalidParameterException();
        }
        
        token_hasher.update(seed);
         
        byte token_hash[] = token_hasher.digest();
        
        return token_hash;

    }
    
    
    public TokenMapper(Context c, DeviceIdStore2 keyProv)throws InvalidParameterException{
        if (null == c)
            throw new InvalidParameterException();
 
        // Only the context is checked for null; keyProv is stored as given and first used when a
        // seed is encrypted or decrypted.
        this.keyProvider=keyProv;

    }
    
    private Token readRecord(Cursor c) throws InvalidParameterException, EncryptFailException, DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException{
        if (null == c || 0 == c.getCount() || c.isBeforeFirst() || c.isAfterLast())
        {
            throw new InvalidParameterException();
        }
        
        String  mNickname = null; 
        String  mSerial_number = null;
        long    mExpiration =0;
        int     mType = 0;
        int     mInterval = 0;
 
        int     mLength =0;
        byte[] rootSeed =null;
        byte[] ursRootSeed= null;
        SecureBytes uewSeed =null;
        int mode = 0;
        byte[] token_hash = null;
        String device_binding_data=null;
        
        Token tkn;
        
        
        // Columns are read by the fixed indexes from TokenColumn, so the cursor must carry all
        // table columns in that layout; a null column leaves the default of null or 0.
        if (! c.isNull(TokenColumn.NICKNAME.getColumnIndex()))
            mNickname =  c.getString(TokenColumn.NICKNAME.getColumnIndex());
        
        if (!c.isNull(TokenColumn.SERIAL_NUMBER.getColumnIndex()))
        	mSerial_number =  c.getString(TokenColumn.SERIAL_NUMBER.getColumnIndex());

        if (!c.isNull(TokenColumn.EXPIRATION_DATE.getColumnIndex()))
           mExpiration =  c.getLong(TokenColumn.EXPIRATION_DATE.getColumnIndex());
        
        if (! c.isNull(TokenColumn.PIN_TYPE.getColumnIndex()))
        	mType = c.getInt(TokenColumn.PIN_TYPE.getColumnIndex());
        
        if (! c.isNull(TokenColumn.PRN_PERIOD.getColumnIndex()))
              mInterval = c.getInt(TokenColumn.PRN_PERIOD.getColumnIndex());
        
        if (! c.isNull(TokenColumn.PRN_LENGTH.getColumnIndex()))
            mLength =  c.getInt(TokenColumn.PRN_LENGTH.getColumnIndex());


        if (!c.isNull(TokenColumn.ROOT_SEED.getColumnIndex()))
        {
            rootSeed=c.getBlob(TokenColumn.ROOT_SEED.getColumnIndex());
            // Decryption fails here if the key differs from the one used at write time, before the
            // hash check is reached.
            ursRootSeed = CryptoManager.getInstance().decrypt(rootSeed, keyProvider.getKey());
            uewSeed = new SecureBytes(ursRootSeed);
        }

        if (!c.isNull(TokenColumn.OTP_MODE.getColumnIndex()))
           mode =  c.getInt(TokenColumn.OTP_MODE.getColumnIndex());
 
        
        
        if (!c.isNull(TokenColumn.DEVICE_BINDING_DATA.getColumnIndex()))
         device_binding_data =  c.getString(TokenColumn.DEVICE_BINDING_DATA.getColumnIndex());
        
       
        
        if (!c.isNull(TokenColumn.TOKEN_HASH.getColumnIndex()))
            token_hash =  c.getBlob(TokenColumn.TOKEN_HASH.getColumnIndex());
    



        tkn = new Token(uewSeed, mNickname, mSerial_number, mExpiration, mLength, mInterval, mode, mType, device_binding_data);

        // A row with a null seed column leaves rootSeed null, and computeTokenHash then throws
        // InvalidParameterException.
        byte[] new_token_hash = computeTokenHash(tkn,rootSeed);

        // The ciphertext is wiped only after the hash has been computed from it.
        SecureBytes.wipe(rootSeed);
   
        // a stored hash that does not match the record means tampering or a wrong key
        if (Arrays.equals(token_hash, new_token_hash)==false){
                throw new DecryptFailException() ;
        }
        
        return tkn;
    }
    
    public Vector readAll(Cursor c) throws InvalidParameterException, EncryptFailException, DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException
    {
        // An empty cursor is an error here, so callers must check the row count first.
        if (null == c || 0 == c.getCount())
        {
            throw new InvalidParameterException();
        }

        
        Vector v=new Vector();
         
        c.moveToFirst();
        do
        {
            // Any row that fails decryption or the hash check aborts the whole read, and no tokens
            // are returned.
            v.add(readRecord(c));
        } while(c.moveToNext());
        
        return v;
    }
 
}
