package com.rsa.jsafe;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;

public class JG_ChainDigestRandom extends JSAFE_SecureRandom implements Cloneable, Serializable { 
  /**
   * True while seed bytes have been fed to the digest but not yet finalized into the chain value;
   * seed() calls in a row keep adding to one pending digest.
   */
  private boolean seedToFinalize;
  /**
   * Count of unread output bytes, always taken from the end of state, so they start at index
   * digestSize*2 - bytesAvailable.
   */
  private int bytesAvailable;

  /**
   * Starts at 2 and drops by one per seed() call, stopping at 0; at 0 seeds mix in the old chain
   * value and updateState adds oddConstant.
   */
  private int seedReverseCount;
  private JA_AlgaeDigest algaeDigest;
  private int digestSize;
  private byte[] state;

  private byte[] oddConstant;
  private boolean obfuscateFlag;
  private transient ObfuscatorItem stateItem;

  /** not for public use */
  protected JG_ChainDigestRandom () {
  }

  /**
   * Initializes a <B> JG_ChainDigestRandom </B> object for use.
   * @param random A JA_AlgaeChainDigestRandom object.
   */
  JG_ChainDigestRandom (
    JA_AlgaeChainDigestRandom random)
  {
    this (random, true);
  }

  /**
   * Initializes a <B> JG_ChainDigestRandom </B> object for use.
   * @param random A JA_AlgaeChainDigestRandom object.
   * @param obfuscateFlag If true, the internal state is kept obfuscated in memory.
   */
  JG_ChainDigestRandom (JA_AlgaeChainDigestRandom random,
    boolean obfuscateFlag)
  {
    seedReverseCount = 2;
    algaeDigest = (JA_AlgaeDigest)random.getDigestObject ();
    digestSize = algaeDigest.getDigestSize ();

    oddConstant = random.getOddConstant ();
    // First digestSize bytes hold the chain value, the last digestSize bytes hold the current
    // output block.
    state = new byte[digestSize*2];
    this.obfuscateFlag = obfuscateFlag;
  }

  private void deobfuscate ()
  {
    if ( !obfuscateFlag )
      return;

    if ( (stateItem != null) && (stateItem.getPower ()) )
      stateItem.deobfuscate ();
  }

  private void obfuscate ()
  {
    if ( !obfuscateFlag )
      return;

    if ( stateItem == null )
      stateItem = JSAFE_Obfuscator.register (state);

    if ( stateItem.getPower () )
    stateItem.obfuscate ();
  }

  private void prepareSerialization ()
  {
    deobfuscate ();
  }

  private void readObject (ObjectInputStream in) throws IOException
  {
    try
      {
	in.defaultReadObject ();
      }
    catch (Exception ex)
      {
	throw new IOException ();
      }
    restoreAfterDeserialization ();
  }

  private void restoreAfterDeserialization ()
  {
    obfuscate ();
  }

  private void restoreAfterSerialization ()
  {
    obfuscate ();
  }

  private void updateState ()
  {
    int i,j;
    if (seedReverseCount != 0)
      {
	for (j=digestSize-1; j>=0; j--)
	  {
	    i = (0xff&state[j]) + 1;
	    state[j] = (byte)i;
	    if (i != 1)
	      break;
	  }
      }
    else
      {
	// The chain value is treated as a big-endian number and oddConstant is added with carry; for
	// example 0xF0 + 0x20 = 0x110 stores 0x10 and carries 1 to the next lower index, and a carry
	// out of index 0 is dropped.
	for (j=digestSize-1, i=0; j>=0; j--)
	  {
	    i = (i&0x100)>>>8;
	    i += (0xff&state[j]) + (0xff&oddConstant[j]);
	    state[j] = (byte) (i&0xff);
	  }
      }
  }

  private void writeObject (ObjectOutputStream out) throws IOException
  {
    prepareSerialization ();
    out.defaultWriteObject ();
    restoreAfterSerialization ();
  }

  public synchronized void autoseed ()
  {
    byte[] buf = new byte[4];
    SecureRandom sr = new SecureRandom (buf);
    // Twenty bytes from SecureRandom.getSeed go through seed(), so they are finalized on the next
    // generate call.
    byte[] seed = SecureRandom.getSeed (20);
    seed (seed);
    JSAFE_Obfuscator.overwrite (seed);
    sr.setSeed (seed);
  }

  /**
   * Overwrites internal data. The internal data will be cleared
   * automatically when your <B> JSAFE_SecureRandom </B> object is garbage collected, but that
   * may not take place immediately. Therefore, if your are storing or handling sensitive
   * information, you should explicitly call this method immediately when you are finished using
   * the object.
   */
  public void clearSensitiveData ()
  {
    super.clearSensitiveData ();

    if ( algaeDigest != null )
      algaeDigest.clearSensitiveData ();

    if ( stateItem != null )
      JSAFE_Obfuscator.deregisterOrOverwrite (state, stateItem);
    stateItem = null;

    seedToFinalize = false;
    // Back to 2, so the next seeds behave like those of a fresh object.
    seedReverseCount = 2;
    bytesAvailable = 0;
  }

  /** Produces a clone. */
  public Object clone () throws CloneNotSupportedException
  {
    JG_ChainDigestRandom that = new JG_ChainDigestRandom ();
    that.seedToFinalize = seedToFinalize;
    that.digestSize = digestSize;
    that.bytesAvailable = bytesAvailable;
    that.seedReverseCount = seedReverseCount;

    if ( algaeDigest != null )
      that.algaeDigest = (JA_AlgaeDigest)algaeDigest.clone ();

    if ( stateItem == null )
    that.state = (byte[])state.clone ();
    else
      {
        that.state = (byte[])JSAFE_Obfuscator.copy (state, stateItem);
        that.stateItem = JSAFE_Obfuscator.getObfuscatorItem (that.state);
        that.obfuscateFlag = true;
      }

    if ( oddConstant != null )
      that.oddConstant = (byte[])oddConstant.clone ();

    that.setJSAFELevelValues (this);

    return that;
  }

  /** Clears sensitive data when the object is garbage collected. */
  protected void finalize ()
  {
    clearSensitiveData ();
  }

  public synchronized void generateRandomBytes (
					byte[] output,
					int offset,
					int length)
  {
    deobfuscate ();

    int i;
    if (seedToFinalize)
      {
	// Seed input becomes the new chain value, and any buffered output from before the reseed is
	// discarded.
	algaeDigest.digestFinal (state, 0);
	bytesAvailable = 0;
	seedToFinalize = false;
      }

    while (true)
      {
	if (length <= bytesAvailable)
	  {
	    // With digestSize 20 and 20 bytes available, reading starts at index 20; after 5 bytes are
	    // taken, 15 remain and the next read starts at 25.
	    i = digestSize*2-bytesAvailable;
	    System.arraycopy (state, i, output, offset, length);
	    bytesAvailable -= length;
	    obfuscate ();
	    return;
	  }
	  
	if (bytesAvailable > 0) {
	  i = digestSize*2-bytesAvailable;
	  System.arraycopy (state, i, output, offset, bytesAvailable);
	  offset += bytesAvailable;
	  length -= bytesAvailable;
	  bytesAvailable = 0;
	}

	// Hashes the chain value into the output half, then steps the chain value so the next block
	// differs.
	algaeDigest.digestInit ();
	algaeDigest.digestUpdate (state, 0, digestSize);
	algaeDigest.digestFinal (state, digestSize);
	updateState ();
	bytesAvailable = digestSize;
      }
  }

  /** 
   * Returns the string name of the algorithm.
   */
  public String getAlgorithm ()
  {
    return (algaeDigest.getAlgorithm ()+"Random");
  }

  public synchronized void seed (
		 byte[] seed)
  {
    if (seedReverseCount > 0)
      seedReverseCount--;

    if (!seedToFinalize)
      {
	algaeDigest.digestInit ();
	// Only from the second seed on; the first seed replaces the chain value outright.
	if (seedReverseCount == 0)
	  {
	    deobfuscate ();
	    algaeDigest.digestUpdate (state, 0, digestSize);
	    obfuscate ();
	  }
      }
    algaeDigest.digestUpdate (seed, 0, seed.length);
    seedToFinalize = true;
  }
}
