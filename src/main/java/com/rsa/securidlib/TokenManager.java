package com.rsa.securidlib;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.StorageInitializationException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.util.SecureBytes;
import com.rsa.securidlib.crypto.CryptoDelegate;
import com.rsa.securidlib.crypto2.CipherProvider;
import com.rsa.securidlib.crypto2.GuardedCipher;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.rsa.securidlib.tokenstorage.Token;
import com.rsa.securidlib.tokenstorage.TokenStore;

import java.util.Enumeration;

/**
 * The TokenManager class is used to manage RSA tokens. This class contains the
 * public APIs used to manage tokens.
 *
 */
public final class TokenManager {
   /**
    * Singleton instance for TokenManager
    */
   private static TokenManager instance;

   /**
    * Persistent storage engine
    */
   private TokenStore storage = null;

   /**
    * Key cache instance
    */
   private CryptoDelegate keyCache = null;
   
   /**
    * Clock delegate, receives the time used for calculating the code
    */
   private CipherProvider clock = new CipherProvider();
   
   /**
    * Returns the number of seconds remaining until the token code expires
    * 
    * @param time The time in milliseconds elapsed since midnight, January 1, 1970 UTC
    * @param interval The number of seconds in an interval 
    * @return The number of seconds remaining until the token code expires
    * @throws InvalidParameterException if the interval is <= 0
    */
   private int secondsRemaining(long time, int interval)throws InvalidParameterException {
	   // A zero interval would make the modulo below divide by zero, and a negative one would give
	   // a meaningless count.
	   if (interval <=0 )
	   		throw new InvalidParameterException();
	   
	   // Only the time of day matters. Intervals that divide a day evenly keep the same boundaries
	   // from one day to the next, so reducing by whole days does not change the result.
	   long msPerDay = 24L*60L*60L*1000L;
	   
	   // For example, with time = 90,061,500 ms (one day plus 3,661.5 s) and a 60 s interval:
	   // 3,661 s into the day, 1 s into the interval, so 59 seconds are left.
	   long msSinceEpoch = time % msPerDay;
       long secSinceEpoch = msSinceEpoch / 1000;
       //seconds already elapsed in the current interval
       int codeValue = (int)secSinceEpoch % interval;
       //so how much time is remaining
       int leftValue = interval - codeValue;
       // The result is always in 1..interval. Exactly on a boundary, the full interval is returned
       // rather than 0.
       return leftValue;

   }
	   
   /**
    * Retrieves the requested token from the token store
    * 
    * @param id The token identifier
    * @return The requested token 
    * @throws DatabaseException if the token store has not been set
    * @throws DecryptFailException if there is a problem decrypting the token data in storage
    * @throws InvalidParameterException if id is null or empty
    * @throws TokenNotFoundException if the requested token is not found in the token store
    * @throws CryptoInitializationException 
    * @throws EncryptFailException 
    * @throws DeviceIDInaccessibleException 
    */
   private Token findToken(String id) throws InvalidParameterException, DatabaseException, TokenNotFoundException, EncryptFailException, DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException {
	   // Storage is checked before the id, so with no store set a DatabaseException is thrown even
	   // for a bad id.
	   ensureStorage();
	   validateId(id);
	   return storage.getToken(id);
   }

	
   /**
    * Returns a list of all tokens in the token store
    * 
    * @return A list of all tokens in the token store
    * @throws DatabaseException if the token store has not been set
    * @throws DecryptFailException if there is a problem decrypting a token in token store 
    * @throws InvalidParameterException
    * @throws CryptoInitializationException 
    * @throws EncryptFailException 
    * @throws DeviceIDInaccessibleException 
    */
   public Enumeration listTokens()
      throws DatabaseException, InvalidParameterException, EncryptFailException, DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException {
      ensureStorage();
      return storage.listTokens();
   }
   
   /**
    * Raises an exception if the storage module was not set.
    * @throws DatabaseException if the storage module was not properly set
    */
   private void ensureStorage() throws DatabaseException {
      if(storage == null)
         throw new DatabaseException();
   }
   
   /**
    * Passes the specified token to the token store
    * 
    * @param token The token 
    * @throws InvalidParameterException if token is NULL 
    * @throws DatabaseException if the token store has not been set
    * @throws EncryptFailException 
    * @throws CryptoInitializationException 
    * @throws DeviceIDInaccessibleException 
    */
   public void removeToken(Token token)
      throws DecryptFailException, InvalidParameterException, DatabaseException, EncryptFailException, CryptoInitializationException, DeviceIDInaccessibleException {
      // The field is read once into a local, so the null check and the call below use the same
      // store.
      TokenStore store = storage;
      if(store == null)
         throw new DatabaseException();
      if(token == null)
         throw new InvalidParameterException();
      
      store.saveToken(token);
   }
   
   /**
    * Generates a One Time Password (OTP)
    * 
    * @param tokenIdentifier The token identifier
    * @param pin The Personal Identification Number (PIN)
    * @param time The time in milliseconds elapsed since midnight, January 1, 1970 UTC
    * @param includeNextToken true if the "next token" is to be incorporated into the OTP being generated.
    * @return The one-time password
    * @throws InvalidPinLengthException if the PIN is not empty and is less than 4 or greater than 8 digits
    * @throws InvalidPinException if the PIN is invalid format
    * @throws DecryptFailException if unable to decrypt token secret or PIN
    * @throws DatabaseException if the token store has not been set
    * @throws TokenNotFoundException if the requested token is not found in the token store
    * @throws EncryptFailException 
    * @throws DeviceIDInaccessibleException 
    */
   
   public Otp generateOtp(String tokenIdentifier, SecureBytes pin, long time, boolean includeNextToken)
                      throws InvalidParameterException, DecryptFailException, DatabaseException, TokenNotFoundException, EncryptFailException, InvalidPinException, InvalidPinLengthException, CryptoInitializationException, DeviceIDInaccessibleException
    {
       // Negative times are rejected, so the epoch-based modulo in secondsRemaining never sees a
       // negative value.
       if (null == tokenIdentifier || null == pin || time < 0)
       {
          throw new InvalidParameterException();
       }
       
       //checking PIN Length
       byte[] pinBytes = pin.getBytes();
       // An empty PIN is allowed and means no PIN. Otherwise the length must be 4 to 8 bytes.
       if(pinBytes == null || pinBytes.length > 8 || ( pinBytes.length > 0 && pinBytes.length < 4 )){
    	   throw new InvalidPinLengthException();
       }
       
       // findToken also rejects an empty identifier, which the null check above lets through.
       Token token = findToken(tokenIdentifier);
       if(token == null)
       {
          throw new TokenNotFoundException();
       }
       
       TokenMetadata tmeta = token.getMetadata();
       // The token type decides both the PIN character rule here and how the PIN is merged into
       // the code in computeCode. 33 means digits only, 31 means letters or digits, and any other
       // type skips the check.
       int pinType = tmeta.getType();
       
       //checking PIN TYPE
       if(pinType == 33){
    	   // numeric PIN required
    	   if(!isNumeric(pinBytes)){
    		   // The decrypted PIN copy is wiped on every exit path, including the rejection
    		   // paths.
    		   SecureBytes.wipe(pinBytes);
    		   throw new InvalidPinException();
    	   }
       }
       else if(pinType == 31){
    	   // alphanumeric PIN required
    	   if(!isAlphanumeric(pinBytes)){
    		   SecureBytes.wipe(pinBytes);
    		   throw new InvalidPinException();
    	   }
       }
       // Only this plain copy is wiped. The SecureBytes pin is passed on and decrypted again in
       // computeCode.
       SecureBytes.wipe(pinBytes);
       
       // The remaining time is computed first, so a zero interval fails before the secret is
       // decrypted.
       int timeLeft = secondsRemaining(time, tmeta.getInterval());
       
       SecureBytes secret = token.getSecret();
       // Passing 1 requests the code version that includes the next token code.
       String codeValue = computeCode(secret, tmeta, pin, (includeNextToken ? 1 : 0), time); 
       // The secret is destroyed right after use, so the token's SecureBytes cannot be read again
       // through this reference.
       secret.destroy();
       
       Otp otp = new Otp(codeValue, timeLeft);
	   return otp;
   }

   /**
    * Checks that the token identifier is neither null nor empty.
    * @throws InvalidParameterException if the identifier is null or empty
    */
   private void validateId(String id) throws InvalidParameterException {
	   // The same check is used by every id-based call.
	   if (id == null || id.length() == 0)
		   throw new InvalidParameterException();
   }
   
   /**
    * Gets an instance of the TokenManager singleton.
    * @return the singleton instance of the TokenManager class
    */
   public static synchronized TokenManager getInstance() {
      // The method is synchronized so that concurrent first calls create only one instance.
      if (instance == null) {
            instance = new TokenManager();
      }
      return instance;
   }
   
   
   /**
    * Determines if a given string is alphanumeric
    * @param s the string to be analyzed
    * @return true if the string consists of digits and/or letters, false otherwise
    */
   private boolean isAlphanumeric(byte[] s) {
		// Only ASCII a-z, A-Z and 0-9 pass. An empty array returns true.
		boolean result = false;
		for (int i = 0; i < s.length; i++) {
			byte c = s[i];
	        if (c < '0' || c > '9') 
	        {
	            if(c < 'a' || c > 'z') 
	            {
	            	if(c < 'A' || c > 'Z') 
	            	{
	            		return result;
            		}
	            }
	        }
		}
		result = true;
		return result;	
	}
   
   
   /**
    * Computes the OTP from the token secret and the user PIN
    * @param secret the token secret
    * @param tmeta the token metadata
    * @param pin the user's PIN
    * @param version the code version requested from the generator, 1 if the next code is to be included
    * @param time the system time in milliseconds
    * @return the OTP code
    * @throws InvalidParameterException if any non-time parameter is null
    * @throws DecryptFailException if there is a problem decrypting the PIN
    * @throws EncryptFailException if there is a problem encrypting the PIN
    */
private String computeCode(SecureBytes secret, TokenMetadata tmeta, SecureBytes pin, int version, long time)
   throws InvalidParameterException, DecryptFailException, EncryptFailException 
{
   if (secret == null || tmeta == null || pin == null) {
      throw new InvalidParameterException();
   }

   GuardedCipher cipher = new GuardedCipher();

   // The code length from the metadata fixes how many digits are produced and the size of
   // tokenDigits.
   int cipherLength = tmeta.getLength();
   int[] tokenDigits = new int[cipherLength];
   cipher.setTokenCodeLength(cipherLength);

   // For PIN-pad tokens only the last cipherLength PIN digits are kept.
   byte[] passCode = pin.getBytes();
   byte[] pinBytes = passCode;
   // For example, with an 8-digit PIN 12345678 and a 6-digit code, only 345678 is kept, so the
   // digit-wise addition never runs past the start of tokenDigits.
   if (passCode.length > cipherLength && tmeta.getType() == 33) 
   {
      byte[] pc = new byte[cipherLength];
      System.arraycopy(passCode, passCode.length - cipherLength, pc, 0, cipherLength);
      passCode = pc;
   } else {
      // The PIN is copied in every case, so the decrypted original can be wiped right away while
      // the copy lives on.
      byte[] pc = new byte[passCode.length];
      System.arraycopy(passCode, 0, pc, 0, passCode.length);
      passCode = pc;
   }
   // security hygiene wipe PIN
   SecureBytes.wipe(pinBytes);

   /*
    * Set the computation parameters
    */
   cipher.setInterval(tmeta.getInterval());
   // The kept PIN bytes are wrapped again in a new SecureBytes before being handed to the cipher.
   cipher.setPIN(new SecureBytes(passCode));
   cipher.setPINEntryCount(0);
   // clock is a shared field, so two calls running at the same time would overwrite each other's
   // time and interval.
   clock.setMillis(time);

   clock.roundDownTo(tmeta.getInterval());
   cipher.setCurrentTime(clock);
   cipher.setAlgorithm(1);
   cipher.setTimeDerivedSeeds(true);
   cipher.setSerialNumber(tmeta.getSerialNumber());

   // final security hygiene wipe Token Secret
   byte[] unencrSecr = secret.getBytes();
   // The key is handed over before the plain secret bytes are wiped on the next line.
   cipher.setSeed(unencrSecr);
   SecureBytes.wipe(unencrSecr);

   // Finally generate the OTP
   byte[] label = cipher.generateToken(version).getBytes();
   for (int i = 0; i < label.length; i++) {
      // The label is expected to be ASCII digits. Each is mapped to 0-9 by subtracting '0' (48).
      // The label must not be longer than the code length.
      tokenDigits[i] = (label[i] - 48);
   }

   StringBuffer tokenCode = new StringBuffer();

   // For type 33 the PIN is merged into the digits. For type 31 it is prepended as text. Any other
   // type ignores the PIN.
   if (tmeta.getType() == 33) 
   {
      // modular addition of PIN
      addPinDigits(passCode, tokenDigits);
   } else if (tmeta.getType() == 31) 
   {
      // append raw PIN
      for(int i= 0 ; i < passCode.length ; i++) 
      {
         // An all-'0' or empty PIN is left out. Otherwise the whole PIN is prepended once, and the
         // break stops it being added again.
         if(passCode[i] != 48) 
         { 
            // test non zero condition
            tokenCode.append(new String(passCode)); 
            break;
         }
      }
   }
   // Security hygiene wipe the PIN code
   SecureBytes.wipe(passCode);

   // The code digits come after any prepended PIN, one decimal character per digit.
   for (int i = 0; i < cipherLength; i++) 
   {
      tokenCode.append(tokenDigits[i]);
   }

   return tokenCode.toString();
}

   /**
    * Sets the TokenStore storage module
    * @param newStorage the storage module
    * @throws InvalidParameterException if newStorage is null
    * @throws StorageInitializationException if the same storage module is set again
    */
   public void setStorage(TokenStore newStorage)throws InvalidParameterException, StorageInitializationException {
      // Passing the store already set is refused. Once a store is set, a different one is silently
      // ignored, and only the first non-null store ever takes effect.
      if(newStorage == storage)
         throw new StorageInitializationException();
      
      if(newStorage == null)
         throw new InvalidParameterException();
      
      if(storage == null)
         storage = newStorage;
      
   }
   
   /**
    * Writes the specified token to the token store.
    * 
    * @param newToken The token to be written to the token store.
    * @throws InvalidParameterException if newToken is NULL
    * @throws DatabaseException if the token store has not been set
    * @throws EncryptFailException 
    * @throws CryptoInitializationException 
    * @throws DeviceIDInaccessibleException 
    */
   public void saveToken(Token newToken)
      throws DecryptFailException, InvalidParameterException, DatabaseException, EncryptFailException, CryptoInitializationException, DeviceIDInaccessibleException
   {
      // The field is read once into a local, so the null check and the call below use the same
      // store.
      TokenStore store = storage;
      if(store == null)
         throw new DatabaseException();
      
      if(newToken == null)
         throw new InvalidParameterException();
      
      store.addToken(newToken);
   }
   
   
   /**
    * Removes a token with the given identifier from the token store.
    * 
    * @param id The token identifier
    * @throws InvalidParameterException if identifier is NULL or empty
    * @throws DatabaseException if the token store has not been set
    * @throws TokenNotFoundException if the token is not found in the token store
    */
   public void removeTokenById(String id)
      throws InvalidParameterException, DatabaseException, TokenNotFoundException
   {
      ensureStorage();
      validateId(id);
      storage.removeToken(id);
   }
   
   /**
    * Renames a token with the given identifier in the token store.
    * 
    * @param id The token identifier
    * @param nickname The new nickname for the token 
    * @throws InvalidParameterException if id or nickname is NULL
    * @throws DatabaseException if the token store has not been set
    * @throws TokenNotFoundException if the token is not found in the token store
    * @throws EncryptFailException 
    * @throws CryptoInitializationException 
    * @throws DeviceIDInaccessibleException 
    */
   public void renameToken(String id, String nickname)
      throws InvalidParameterException, DatabaseException, TokenNotFoundException, EncryptFailException, DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException {
      // The arguments are checked before the store, unlike in findToken, so a bad id fails first
      // even with no store set.
      validateId(id);
      if(nickname == null)
         throw new InvalidParameterException();
      ensureStorage();
      
      Token token = findToken(id);
      if(token == null)
         throw new TokenNotFoundException();
      
      TokenMetadata tmeta = token.getMetadata();
      tmeta.setNickname(nickname);
      // Changing the nickname only alters the in-memory metadata. The change is kept only through
      // this replace call.
      storage.replaceToken(id, token);
   }
   
   
   /**
    * Handles the modular PIN addition for the OTP code computation.
      * @param base the PIN as an array of byte (digits)
      * @param digits the raw OTP value as as an array of unsigned bytes from 0 to 9
    */
   private void addPinDigits(byte[] base, int[] digits) 
   {
      // The PIN is added digit by digit from the right, each mod 10 with no carry. For example,
      // digits 987654 plus PIN 1234 give 980888.
      if (base.length > 0) 
      {
         int pinIndex = base.length - 1;
         int tokenIndex = digits.length - 1;
         for (; pinIndex >= 0; pinIndex--)
         {
            // Each byte is read as an ASCII digit. Callers make sure the PIN is numeric and no
            // longer than digits.
            int pin = (char) base[pinIndex] - 0x30;
            digits[tokenIndex] = (byte) ((digits[tokenIndex] + pin) % 10);
            tokenIndex--;
         }
      }
   }
   
   /**
    * Determines if a given byte array is a numeric text digits
    * @param s the string to be analyzed
    * @return true if the string is only numeric, false otherwise
    */
   private boolean isNumeric(byte[] s) 
   {
      // An empty array returns true, matching the empty PIN that generateOtp allows.
      boolean result = false;
      for (int i = 0; i < s.length; i++) 
         {
            byte c = s[i];
            if (c < '0' || c > '9') 
          {
              return result;                
          }
       }
       result = true;
       return result;    
   }

}
