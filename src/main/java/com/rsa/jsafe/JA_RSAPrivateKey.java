package com.rsa.jsafe;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class JA_RSAPrivateKey extends JSAFE_PrivateKey implements Cloneable, Serializable
{
  /**
   * True only once loadCRTData has loaded all eight values; clearKeys resets it, so getKeyData and
   * the BER reader return empty arrays for a short-form key.
   */
  private boolean crtInfo;

  /**
   * Starts with no key material; every array stays null until a setter runs.
   */
  public JA_RSAPrivateKey()
  {
    crtInfo = false;
  }

  /**
   * Names are matched exactly and case-sensitively through compareTo. For any known name an
   * unloaded key yields an empty array rather than an exception, while an unknown name throws.
   */
  public byte[][] getKeyData(String format)
    throws JSAFE_UnimplementedException
  {
    if (format.compareTo("RSAPrivateKeyCRT") == 0)
      return getKeyData();
    if (format.compareTo("RSAPrivateKeyBER") == 0)
      return getKeyDataBER();
    if (format.compareTo("RSAPrivateKey") == 0)
      return getAbbreviatedKeyData();
    throw new JSAFE_UnimplementedException("Unimplemented Key Data Format");
  }

  /**
   * An unknown name or a wrong BER array count clears any key already held before throwing, so a
   * failed call does not leave the old key in place.
   */
  public void setKeyData(String format, byte[][] keyData)
    throws JSAFE_UnimplementedException, JSAFE_InvalidKeyException
  {
    if (format.compareTo("RSAPrivateKeyCRT") == 0) {
      setKeyData(keyData);
    } else if (format.compareTo("RSAPrivateKey") == 0) {
      setAbbreviatedKeyData(keyData);
    } else if (format.compareTo("RSAPrivateKeyBER") == 0) {
      // BER input must arrive as exactly one encoded array, which is decoded from offset 0.
      if (keyData.length != 1) {
        clearKeys();
        throw new JSAFE_InvalidKeyException("Invalid BER RSA private key data.");
      }
      setKeyDataBER(keyData[0], 0);
    } else {
      clearKeys();
      throw new JSAFE_UnimplementedException("Unimplemented RSA Private Key Format.");
    }
  }

  /**
   * Reports what the current state can produce: nothing before a key is set, only the short form
   * for a modulus plus private exponent, and all three names once the CRT values are loaded.
   */
  public String[] getSupportedGetFormats()
  {
    if ((this.modulus == null) || (this.privateExponent == null))
      return new String[0];
    if (!this.crtInfo) {
      return new String[] { "RSAPrivateKey" };
    }
    return new String[] { "RSAPrivateKeyCRT", "RSAPrivateKey", "RSAPrivateKeyBER" };
  }

  /**
   * Every format can be set whatever the current state, since each setter clears first.
   */
  public String[] getSupportedSetFormats()
  {
    return new String[] { "RSAPrivateKeyCRT", "RSAPrivateKey", "RSAPrivateKeyBER" };
  }

  /**
   * Copies the modulus without leading zero bytes and rejects sizes outside 256 to 2048 bits, the
   * same bounds getMinimumKeyLength and getMaximumKeyLength report. The bit count needs a nonzero
   * first byte, which the zero skipping provides.
   */
  private void loadModulus(byte[] data, int offset, int len)
    throws JSAFE_InvalidKeyException
  {
    // skip leading zero bytes
    while (data[offset] == 0)
    {
      offset++; len--;
    }
    this.modulus = new byte[len];
    System.arraycopy(data, offset, this.modulus, 0, len);
    // bit length of the modulus, adjusted when the top bit of the first byte is clear
    int bitLength = this.modulus.length * 8;
    int firstByte = this.modulus[0] & 0xFF;
    int topBit;
    // Each pass shifts the first byte left and removes one bit until its top bit is set. With 128
    // bytes and a first byte of 0x1F, three shifts reach 0xF8, and the length becomes 1024 - 3 =
    // 1021 bits.
    for (topBit = this.modulus[0] & 0x80; topBit == 0; topBit = (firstByte <<= 1) & 0xFF)
      bitLength--;
    // Both bounds are inclusive, so exactly 256 and exactly 2048 bits are accepted.
    if ((bitLength < 256) || (bitLength > 2048)) {
      throw new JSAFE_InvalidKeyException("Invalid RSA modulus size.");
    }
  }

  /**
   * The public exponent is stored as a plain copy with no registered item.
   */
  private void loadPublicExponent(byte[] data, int offset, int len)
    throws JSAFE_InvalidKeyException
  {
    while (data[offset] == 0)
    {
      offset++; len--;
    }
    this.publicExponent = new byte[len];
    System.arraycopy(data, offset, this.publicExponent, 0, len);
  }

  private void loadPrivateExponent(byte[] data, int offset, int len)
    throws JSAFE_InvalidKeyException
  {
    while (data[offset] == 0)
    {
      offset++; len--;
    }
    this.privateExponent = new byte[len];
    System.arraycopy(data, offset, this.privateExponent, 0, len);
    this.privateOI = JSAFE_Obfuscator.register(this.privateExponent);
    this.privateOI.obfuscate();
  }

  /**
   * Loads all eight values in the order modulus, public exponent, private exponent, prime1,
   * prime2, exponent1, exponent2, coefficient, each given as an array, offset and length. All but
   * the modulus and public exponent get a registered item.
   */
  void loadCRTData(byte[] modulusData, int modulusOffset, int modulusLen, byte[] publicExponentData, int publicExponentOffset, int publicExponentLen, byte[] privateExponentData, int privateExponentOffset, int privateExponentLen, byte[] prime1Data, int prime1Offset, int prime1Len, byte[] prime2Data, int prime2Offset, int prime2Len, byte[] exponent1Data, int exponent1Offset, int exponent1Len, byte[] exponent2Data, int exponent2Offset, int exponent2Len, byte[] coefficientData, int coefficientOffset, int coefficientLen)
    throws JSAFE_InvalidKeyException
  {
    // Clearing first deregisters any earlier secret arrays before new items replace them.
    clearKeys();
    loadModulus(modulusData, modulusOffset, modulusLen);
    loadPublicExponent(publicExponentData, publicExponentOffset, publicExponentLen);
    loadPrivateExponent(privateExponentData, privateExponentOffset, privateExponentLen);
    while (prime1Data[prime1Offset] == 0)
    {
      prime1Offset++; prime1Len--;
    }
    this.prime1 = new byte[prime1Len];
    System.arraycopy(prime1Data, prime1Offset, this.prime1, 0, prime1Len);
    this.prime1OI = JSAFE_Obfuscator.register(this.prime1);
    this.prime1OI.obfuscate();

    while (prime2Data[prime2Offset] == 0)
    {
      prime2Offset++; prime2Len--;
    }
    this.prime2 = new byte[prime2Len];
    System.arraycopy(prime2Data, prime2Offset, this.prime2, 0, prime2Len);
    this.prime2OI = JSAFE_Obfuscator.register(this.prime2);
    this.prime2OI.obfuscate();

    while (exponent1Data[exponent1Offset] == 0)
    {
      exponent1Offset++; exponent1Len--;
    }
    this.exponent1 = new byte[exponent1Len];
    System.arraycopy(exponent1Data, exponent1Offset, this.exponent1, 0, exponent1Len);
    this.expo1OI = JSAFE_Obfuscator.register(this.exponent1);
    this.expo1OI.obfuscate();

    while (exponent2Data[exponent2Offset] == 0)
    {
      exponent2Offset++; exponent2Len--;
    }
    this.exponent2 = new byte[exponent2Len];
    System.arraycopy(exponent2Data, exponent2Offset, this.exponent2, 0, exponent2Len);
    this.expo2OI = JSAFE_Obfuscator.register(this.exponent2);
    this.expo2OI.obfuscate();

    while (coefficientData[coefficientOffset] == 0)
    {
      coefficientOffset++; coefficientLen--;
    }
    this.coefficient = new byte[coefficientLen];
    System.arraycopy(coefficientData, coefficientOffset, this.coefficient, 0, coefficientLen);
    this.coeffOI = JSAFE_Obfuscator.register(this.coefficient);
    this.coeffOI.obfuscate();

    // Set last, so an exception from any earlier step leaves crtInfo false.
    this.crtInfo = true;
  }

  /**
   * Returns copies in the same eight-entry order that setKeyData reads, so the output of one can
   * be fed to the other. A short-form key gives an empty array.
   */
  public byte[][] getKeyData()
  {
    if ((this.modulus == null) || (!this.crtInfo))
      return new byte[0][];
    this.privateOI.deobfuscate();
    this.prime1OI.deobfuscate();
    this.prime2OI.deobfuscate();
    this.expo1OI.deobfuscate();
    this.expo2OI.deobfuscate();
    this.coeffOI.deobfuscate();
    byte[][] keyData = new byte[][] { (byte[])this.modulus.clone(), (byte[])this.publicExponent.clone(), (byte[])this.privateExponent.clone(), (byte[])this.prime1.clone(), (byte[])this.prime2.clone(), (byte[])this.exponent1.clone(), (byte[])this.exponent2.clone(), (byte[])this.coefficient.clone() };
    this.privateOI.obfuscate();
    this.prime1OI.obfuscate();
    this.prime2OI.obfuscate();
    this.expo1OI.obfuscate();
    this.expo2OI.obfuscate();
    this.coeffOI.obfuscate();
    return keyData;
  }

  /**
   * Expects exactly eight arrays, each read in full from offset 0.
   */
  public void setKeyData(byte[][] keyData)
    throws JSAFE_InvalidKeyException
  {
    clearKeys();
    if (keyData.length != 8) {
      throw new JSAFE_InvalidKeyException("Invalid RSA Private Key data format");
    }
    // A null entry makes loadCRTData throw NullPointerException, which is reported here as an
    // invalid format.
    try {
      loadCRTData(keyData[0], 0, keyData[0].length, keyData[1], 0, keyData[1].length, keyData[2], 0, keyData[2].length, keyData[3], 0, keyData[3].length, keyData[4], 0, keyData[4].length, keyData[5], 0, keyData[5].length, keyData[6], 0, keyData[6].length, keyData[7], 0, keyData[7].length);
    }
    catch (NullPointerException e)
    {
      throw new JSAFE_InvalidKeyException("Invalid RSA Private Key data format");
    }
  }

  /**
   * Works for either form, since only the modulus and private exponent are needed.
   */
  private byte[][] getAbbreviatedKeyData()
  {
    if ((this.modulus == null) || (this.privateExponent == null))
      return new byte[0][];
    this.privateOI.deobfuscate();
    byte[][] keyData = new byte[][] { (byte[])this.modulus.clone(), (byte[])this.privateExponent.clone() };
    this.privateOI.obfuscate();
    return keyData;
  }

  /**
   * Needs exactly two arrays, modulus first. crtInfo stays false, so afterward only the short
   * format can be read back.
   */
  private void setAbbreviatedKeyData(byte[][] keyData)
    throws JSAFE_InvalidKeyException
  {
    clearKeys();
    if (keyData.length != 2) {
      throw new JSAFE_InvalidKeyException("Invalid RSA Private Key Data Format.");
    }
    loadModulus(keyData[0], 0, keyData[0].length);
    loadPrivateExponent(keyData[1], 0, keyData[1].length);
  }

  /**
   * Hands the plain values to JA_RSAPrivateKeyBER for encoding and wraps the result as a
   * single-entry array, the same one-array shape the BER setter expects.
   */
  private byte[][] getKeyDataBER()
  {
    if ((this.modulus == null) || (!this.crtInfo))
      return new byte[0][];
    this.privateOI.deobfuscate();
    this.prime1OI.deobfuscate();
    this.prime2OI.deobfuscate();
    this.expo1OI.deobfuscate();
    this.expo2OI.deobfuscate();
    this.coeffOI.deobfuscate();
    try
    {
      return new byte[][] { JA_RSAPrivateKeyBER.getKeyDataBER(this.modulus, this.publicExponent, this.privateExponent, this.prime1, this.prime2, this.exponent1, this.exponent2, this.coefficient) };
    }
    catch (JSAFE_Exception e)
    {
      // An encoding failure gives an empty result, the same as a key without CRT values.
      return new byte[0][];
    } finally {
      this.privateOI.obfuscate();
      this.prime1OI.obfuscate();
      this.prime2OI.obfuscate();
      this.expo1OI.obfuscate();
      this.expo2OI.obfuscate();
      this.coeffOI.obfuscate();
    }
  }

  /**
   * Decoding is done by JA_RSAPrivateKeyBER, given this key and the start offset; clearing first
   * means a rejected encoding leaves no earlier key behind.
   */
  void setKeyDataBER(byte[] data, int offset)
    throws JSAFE_InvalidKeyException
  {
    clearKeys();
    JA_RSAPrivateKeyBER.setKeyDataBER(this, data, offset);
  }

  /**
   * Each secret array is deregistered with its own item before the references are dropped. The
   * modulus and public exponent were never registered and are simply nulled.
   */
  private void clearKeys()
  {
    this.modulus = null;
    this.publicExponent = null;
    if (this.privateExponent != null) JSAFE_Obfuscator.deregister(this.privateExponent, this.privateOI);
    if (this.prime1 != null) JSAFE_Obfuscator.deregister(this.prime1, this.prime1OI);
    if (this.prime2 != null) JSAFE_Obfuscator.deregister(this.prime2, this.prime2OI);
    if (this.exponent1 != null) JSAFE_Obfuscator.deregister(this.exponent1, this.expo1OI);
    if (this.exponent2 != null) JSAFE_Obfuscator.deregister(this.exponent2, this.expo2OI);
    if (this.coefficient != null) JSAFE_Obfuscator.deregister(this.coefficient, this.coeffOI);

    this.coefficient = null; this.expo2OI = null; this.coeffOI = null;
    this.exponent2 = null; this.expo1OI = null; this.privateOI = null;
    this.exponent1 = null; this.prime2OI = null; this.privateExponent = null;
    this.prime2 = null; this.prime1OI = null;
    this.prime1 = null;
    this.crtInfo = false;
  }

  /**
   * Clears the inherited sensitive state first, then this key's arrays and items.
   */
  public void clearSensitiveData()
  {
    super.clearSensitiveData();
    clearKeys();
  }

  public String getAlgorithm()
  {
    return "RSA";
  }

  public int getMinimumKeyLength()
  {
    // Matches the lower bound enforced in loadModulus.
    return 256;
  }

  public int getMaximumKeyLength()
  {
    // Matches the upper bound enforced in loadModulus.
    return 2048;
  }

  protected void finalize()
  {
    // Clears the key when the object is finalized.
    clearSensitiveData();
  }

  public Object clone()
  {
    JA_RSAPrivateKey key = new JA_RSAPrivateKey();
    if (this.modulus != null)
      key.modulus = ((byte[])this.modulus.clone());
    if (this.publicExponent != null)
      key.publicExponent = ((byte[])this.publicExponent.clone());
    if (this.privateExponent != null) {
      key.privateExponent = ((byte[])JSAFE_Obfuscator.copy(this.privateExponent, this.privateOI));
      key.privateOI = JSAFE_Obfuscator.getObfuscatorItem(key.privateExponent);
    }
    if (this.prime1 != null) {
      key.prime1 = ((byte[])JSAFE_Obfuscator.copy(this.prime1, this.prime1OI));
      key.prime1OI = JSAFE_Obfuscator.getObfuscatorItem(key.prime1);
    }
    if (this.prime2 != null) {
      key.prime2 = ((byte[])JSAFE_Obfuscator.copy(this.prime2, this.prime2OI));
      key.prime2OI = JSAFE_Obfuscator.getObfuscatorItem(key.prime2);
    }
    if (this.exponent1 != null) {
      key.exponent1 = ((byte[])JSAFE_Obfuscator.copy(this.exponent1, this.expo1OI));
      key.expo1OI = JSAFE_Obfuscator.getObfuscatorItem(key.exponent1);
    }
    if (this.exponent2 != null) {
      key.exponent2 = ((byte[])JSAFE_Obfuscator.copy(this.exponent2, this.expo2OI));
      key.expo2OI = JSAFE_Obfuscator.getObfuscatorItem(key.exponent2);
    }
    if (this.coefficient != null) {
      key.coefficient = ((byte[])JSAFE_Obfuscator.copy(this.coefficient, this.coeffOI));
      key.coeffOI = JSAFE_Obfuscator.getObfuscatorItem(key.coefficient);
    }
    key.crtInfo = this.crtInfo;
    // Takes the inherited level values from the source key as well.
    key.setJSAFELevelValues(this);
    return key;
  }

  /**
   * Compares field by field in data-layout order and returns at the first difference. Public
   * arrays are compared with a null item and secret arrays with their items. An object of another
   * class fails the cast and gives false.
   */
  public boolean equals(Object other)
  {
    try
    {
      JA_RSAPrivateKey key = (JA_RSAPrivateKey)other;
      boolean same = true;

      same = compareKeyArrays(this.modulus, null, key.modulus, null);
      if (!same) return false;
      same = compareKeyArrays(this.publicExponent, null, key.publicExponent, null);
      if (!same) return false;
      same = compareKeyArrays(this.privateExponent, this.privateOI, key.privateExponent, key.privateOI);
      if (!same) return false;
      same = compareKeyArrays(this.prime1, this.prime1OI, key.prime1, key.prime1OI);
      if (!same) return false;
      same = compareKeyArrays(this.prime2, this.prime2OI, key.prime2, key.prime2OI);
      if (!same) return false;
      same = compareKeyArrays(this.exponent1, this.expo1OI, key.exponent1, key.expo1OI);
      if (!same) return false;
      same = compareKeyArrays(this.exponent2, this.expo2OI, key.exponent2, key.expo2OI);
      if (!same) return false;
      same = compareKeyArrays(this.coefficient, this.coeffOI, key.coefficient, key.coeffOI);
      if (!same) return false;
      return true;
    }
    catch (ClassCastException e) {
    }
    return false;
  }

  private void readObject(ObjectInputStream stream)
    throws IOException
  {
    try
    {
      // Any failure in default reading becomes a plain IOException.
      stream.defaultReadObject();
    } catch (Exception e) {
      throw new IOException();
    }
    // The items are transient, so the secret arrays must be registered again after reading.
    restoreAfterDeserialization();
  }

  private void prepareSerialization()
  {
    if (this.privateOI != null) this.privateOI.deobfuscate();
    if (this.prime1OI != null) this.prime1OI.deobfuscate();
    if (this.prime2OI != null) this.prime2OI.deobfuscate();
    if (this.expo1OI != null) this.expo1OI.deobfuscate();
    if (this.expo2OI != null) this.expo2OI.deobfuscate();
    if (this.coeffOI != null) this.coeffOI.deobfuscate();
  }

  private void writeObject(ObjectOutputStream stream)
    throws IOException
  {
    prepareSerialization();
    stream.defaultWriteObject();
    restoreAfterSerialization();
  }

  private void restoreAfterSerialization() {
    if (this.privateOI != null) this.privateOI.obfuscate();
    if (this.prime1OI != null) this.prime1OI.obfuscate();
    if (this.prime2OI != null) this.prime2OI.obfuscate();
    if (this.expo1OI != null) this.expo1OI.obfuscate();
    if (this.expo2OI != null) this.expo2OI.obfuscate();
    if (this.coeffOI != null) this.coeffOI.obfuscate();
  }

  private void restoreAfterDeserialization() {
    // New items come from register because the old ones were never written; the modulus and public
    // exponent need none.
    if (this.privateExponent != null) {
      this.privateOI = JSAFE_Obfuscator.register(this.privateExponent);
      this.privateOI.obfuscate();
    }
    if (this.prime1 != null) {
      this.prime1OI = JSAFE_Obfuscator.register(this.prime1);
      this.prime1OI.obfuscate();
    }
    if (this.prime2 != null) {
      this.prime2OI = JSAFE_Obfuscator.register(this.prime2);
      this.prime2OI.obfuscate();
    }
    if (this.exponent1 != null) {
      this.expo1OI = JSAFE_Obfuscator.register(this.exponent1);
      this.expo1OI.obfuscate();
    }
    if (this.exponent2 != null) {
      this.expo2OI = JSAFE_Obfuscator.register(this.exponent2);
      this.expo2OI.obfuscate();
    }
    if (this.coefficient != null) {
      this.coeffOI = JSAFE_Obfuscator.register(this.coefficient);
      this.coeffOI.obfuscate();
    }
  }

  /**
   * Value arrays are stored without leading zero bytes, and each secret array has a matching item
   * field below.
   */
  private byte[] modulus;
  private byte[] publicExponent;
  private byte[] privateExponent;
  private byte[] prime1;
  private byte[] prime2;
  private byte[] exponent1;
  private byte[] exponent2;
  private byte[] coefficient;
  /**
   * Items are transient: they are not written and are rebuilt from the arrays after reading.
   */
  private transient ObfuscatorItem privateOI;
  private transient ObfuscatorItem prime1OI;
  private transient ObfuscatorItem prime2OI;
  private transient ObfuscatorItem expo1OI;
  private transient ObfuscatorItem expo2OI;
  private transient ObfuscatorItem coeffOI;
}
