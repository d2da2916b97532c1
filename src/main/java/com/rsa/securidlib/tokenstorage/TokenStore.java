package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;

import java.util.Enumeration;

/** <p>Provides access to a collection of stored tokens:
  * <ul>
  * <li>Retrieve a token by key</li>
  * <li>Add a new token</li>
  * <li>Save an existing token</li>
  * <li>Remove an existing token</li>
  * <li>Replace an existing token with another</li>
  * <li>Retrieve a list of the stored tokens</li>
  * </ul>
  */
public interface TokenStore {
  /** Gets the token identified by the key.
    * @param key Identifies which token to retrieve.
    * @return The retrieved token.
    * @throws TokenNotFoundException if the token was not found.
    */
  Token getToken(Object key)
    throws InvalidParameterException,
    TokenNotFoundException,
    DatabaseException,
    EncryptFailException,
    DecryptFailException,
    CryptoInitializationException,
    DeviceIDInaccessibleException
  ;

  /** Saves a token record in the store.
    * @param key Token to save.
    */
  void saveToken(Token key)
    throws InvalidParameterException,
    DatabaseException,
    DecryptFailException,
    EncryptFailException,
    CryptoInitializationException,
    DeviceIDInaccessibleException
  ;

  /** Gets the enumerator of the elements in the store.
    */
  Enumeration listTokens()
    throws InvalidParameterException,
    DatabaseException,
    EncryptFailException,
    DecryptFailException,
    CryptoInitializationException,
    DeviceIDInaccessibleException
  ;

  /** Adds a token record to the store.
    * @param token Token to add.
    */
  void addToken(Token token)
    throws InvalidParameterException,
    DatabaseException,
    DecryptFailException,
    EncryptFailException,
    CryptoInitializationException,
    DeviceIDInaccessibleException
  ;

  /** Removes the token that matches the key from the store.
    * @param key Identifies which token to delete.
    * @throws TokenNotFoundException if the token does not exist.
    */
  void removeToken(Object key)
    throws InvalidParameterException,
    TokenNotFoundException,
    DatabaseException
  ;

  /** Replaces a token in the collection. The token that matches
    * the key is replaced by the other token.
    * @param key Identifies which token to replace.
    * @param token New token to replace the old token.
    * @throws TokenNotFoundException if the token does not exist.
    */
  void replaceToken(Object key, Token token)
    throws InvalidParameterException,
    TokenNotFoundException,
    DatabaseException,
    EncryptFailException,
    DecryptFailException,
    CryptoInitializationException,
    DeviceIDInaccessibleException
  ;
}
