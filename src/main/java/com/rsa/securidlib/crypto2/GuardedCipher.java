package com.rsa.securidlib.crypto2;

/** <p>Remembers whether the key bytes and the factory have been set,
  * and refuses generateToken until both are.</p>
  */
public class GuardedCipher extends CipherBase {
  /** Indicates that the cipher's key bytes have been set.
    */
  private boolean bytesSet;

  /** Indicates that the cipher's factory has been set.
    */
  private boolean factorySet;

  /** Sets the factory.
    */
  @Override
  public void setCurrentTime(CipherProvider cipherProvider) {
    this.factorySet = true;
    super.setCurrentTime(cipherProvider);
  }

  /** Sets the byte stream for the key.
    */
  @Override
  public void setSeed(byte[] key) {
    this.bytesSet = true;
    super.setSeed(key);
  }

  /** Constructs the cipher with algorithm 0, no time-derived seeds and mode 0.
    * Neither the key nor the factory is set yet.
    */
  public GuardedCipher() {
    // The flags are cleared after the setters are called, so nothing set during construction
    // counts.
    setAlgorithm(0);
    setTimeDerivedSeeds(false);
    setMode(0);
    this.bytesSet = false;
    this.factorySet = false;
  }

  /** {@inheritDoc}
    * @throws IllegalArgumentException if the key or the factory has not been set.
    */
  @Override
  public String generateToken(int expectedLength) {
    // Both flags are set only by the overrides above, so generateToken fails until setSeed and
    // setCurrentTime have each been called at least once.
    if (!bytesSet) {
      throw new IllegalArgumentException();
    }

    if (!factorySet) {
      throw new IllegalArgumentException();
    }
    return super.generateToken(expectedLength);
  }
}
