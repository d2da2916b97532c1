/*
 * Wraps a JA_AlgaeDigest and tracks a call state so that digestUpdate and digestFinal succeed only
 * after digestInit. After digestFinal, or after clearSensitiveData, the object must be initialized
 * again before more updates. Size, algorithm and DER queries go straight to the wrapped digest or
 * to sizes cached when the object was built.
 */
package com.rsa.jsafe;

import java.io.Serializable;

public final class JG_Digest extends JSAFE_MessageDigest implements Cloneable, Serializable {

  private static final int NOT_INITIALIZED = 1;
  private static final int DIGEST_INIT = 2;
  private static final int DIGEST_UPDATE = 3;
  private static final int DIGEST_FINAL = 4;

  private int encodedOutputSize;
  private JA_AlgaeDigest algaeDigest;
  private int outputSize;
  /**
   * One of the four constants above; only DIGEST_INIT and DIGEST_UPDATE allow update and final.
   */
  private int objectState;

  /** not for public use */
  JG_Digest (JA_AlgaeDigest algaeDigest) {
    this.algaeDigest = algaeDigest;
    outputSize = algaeDigest.getDigestSize ();
    encodedOutputSize = algaeDigest.getEncodedDigestSize ();
    objectState = NOT_INITIALIZED;
  }

  /** not for public use */
  private JG_Digest () {
  }

  public void clearSensitiveData ()
  {
    super.clearSensitiveData ();
    if ( algaeDigest != null )
      algaeDigest.clearSensitiveData ();
    // Forces a digestInit before the next update or final.
    objectState = NOT_INITIALIZED;
  }

  public Object clone () throws CloneNotSupportedException
  {
    // The private constructor leaves every field unset; each one is copied below, and the wrapped
    // digest is cloned so the two objects do not share running state.
    JG_Digest that = new JG_Digest ();
    if ( algaeDigest != null )
      that.algaeDigest = (JA_AlgaeDigest)algaeDigest.clone ();
    that.outputSize = outputSize;
    that.encodedOutputSize = encodedOutputSize;
    that.objectState = objectState;
    that.setJSAFELevelValues (this);
    return that;
  }

  public int derEncode (
    byte[] input,
    int inputOffset,
    byte[] output,
    int outputOffset){
    return algaeDigest.derEncode (input, inputOffset, output, outputOffset);
  }

  public int digestFinal (
			  byte[] output,
			  int outputOffset
			  ) throws JSAFE_InvalidUseException {
    if (  objectState == DIGEST_INIT ||  objectState == DIGEST_UPDATE  ) {
      // Moves to DIGEST_FINAL, so a second final or an update now throws until digestInit is
      // called.
      int result = algaeDigest.digestFinal (output, outputOffset);
      objectState =  DIGEST_FINAL ;
      return result;
    } else {
      throw new JSAFE_InvalidUseException ("Object not initialized.");
    }
  }

  public void digestInit () {
    // Allowed from any state, and restarts the wrapped digest even partway through a message.
    algaeDigest.digestInit ();
    objectState =  DIGEST_INIT ;
  }

  public void digestUpdate (
			    byte[] input,
			    int inputOffset,
			    int inputLength
			    ) throws JSAFE_InvalidUseException {
    // Several updates in a row are allowed; each one keeps the state at DIGEST_UPDATE.
    if (  objectState == DIGEST_INIT ||  objectState == DIGEST_UPDATE  ) {
      algaeDigest.digestUpdate (input, inputOffset, inputLength);
      objectState =  DIGEST_UPDATE ;
    } else {
      throw new JSAFE_InvalidUseException ("Object not initialized.");
    }
  }

  protected void finalize ()
  {
    clearSensitiveData ();
  }

  public String getAlgorithm () {
    return algaeDigest.getAlgorithm ();
  }

  public byte[] getDERAlgorithmID () {
    return algaeDigest.getDERAlgorithmID ();
  }

  public int getDigestSize () {
    return outputSize;
  }

  public int getEncodedDigestSize () {
    return encodedOutputSize;
  }

  void setAlgorithmBER (byte[] ber,
			int offset){
    algaeDigest.setAlgorithmBER (ber, offset);
  }
}
