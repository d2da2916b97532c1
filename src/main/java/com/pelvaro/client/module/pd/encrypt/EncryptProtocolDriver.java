package com.pelvaro.client.module.pd.encrypt;

import com.pelvaro.client.module.pd.ProtocolDriver;
import com.pelvaro.client.module.pd.ProtocolDriverParameters;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.capability.QosCapability.QosType;
import com.pelvaro.hdx.client.util.PatchableOutputStream;
import com.pelvaro.util.LogFacade;

import java.net.ProtocolException;

/**
 * Class:        EncryptProtocolDriver - Protocol driver for basic ICA encryption.
 *
 * Each byte is XORed with the previous cipher byte and a one-byte session seed.
 * The last byte written and the last byte read carry the chaining across packets.
 */
public final class EncryptProtocolDriver extends ProtocolDriver
{
   private static final boolean  DEFAULT_ENABLED          = false;
   private static final int      ENCRYPTION_LEVEL         = 1;
   private static final ProtocolDriverParameters MODULE_PARAMETERS = new ProtocolDriverParameters(
         "Encryption", // driverDescription 
         1, // protocolClass
         ENCRYPTION_LEVEL,  // protocolVersion 
         "PDCRYPT1", // moduleName 
         ProtocolDriver.PD_ENCRYPT // protocolDriverId
      );
    
   private boolean               gbStreamMode             = false;        // true once the server switched to stream mode
   private boolean               gbEncryptOn              = false;        // whether data is encrypted

   private byte                  gSeed;                                 // random session key byte
   private byte                  gLrb;                                 // Last read byte - chains decryption
   private byte                  gLwb;                                 // Last written byte - chains encryption

   private String                TAG = "EncryptProtocolDriver";

   public EncryptProtocolDriver()
   {
      super(DEFAULT_ENABLED, MODULE_PARAMETERS);
      gSeed = (byte) ClientUtil.nextRandomInt();
      gLrb = (byte) (gSeed | 0x43);
      gLwb = (byte) (gSeed | 0x43);
   }

   /**
    * Resets the chaining bytes when the driver gets enabled.
    */
   public void setEnabled(boolean enable)
   {
      super.setEnabled(enable);
      if(enable)
      {
         gLrb = (byte) (gSeed | 0x43);
         gLwb = (byte) (gSeed | 0x43);
      }
   }
   
   public void addInitResponseData(PatchableOutputStream output)
   {
   	try {
			output.write(1);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}    
   }


   public synchronized void writeBytes(byte[] buf, int offset, int length) throws Exception
   {
      byte[] buf0 = buf;

      if (getEnabled())
      {
         if (gbStreamMode)
         {
            // enabled stream-crypt
            if (gbEncryptOn)
               encrypt(buf0, offset, length);
         }
         else
         {
            // per packet en-/decryption
            if(offset < 1)
            {
               byte[] buf1 = new byte[length + 1];
               System.arraycopy(buf0, (offset), buf1, 1, (length));
               buf0 = buf1;
               offset = 1;
            }

            if (gbEncryptOn)
            {
               // encrypt this packet
               buf0[(offset - 1)] = 1;     	        //0x01, encrypted
               encrypt(buf0, offset, length);
            }
            else
               buf0[(offset - 1)] = 0;      	        //0x00, unencrypted

            offset--;   // shift start-position one byte before
            length++;   // Increment length by one byte - extend by header
         }
      }
      gWriteStream.writeBytes(buf0, offset, length);
   }
   
   public synchronized void writeBytes(byte[] buf, int offset, int length, QosType reliabilityRequired) throws Exception
   {
   	if(reliabilityRequired == QosType.IcaTransportUnreliable) {
   		super.writeBytes(buf, offset, length, reliabilityRequired);
   	} else {
   		writeBytes(buf, offset, length);
   	}
   }

   /**
    * In-place encryption, chained from the last byte written.
    */
   private final void encrypt(byte[] buf, int offset, int length)
   {
      // Encryption algorithm - connecting bytes
      int i = (offset + length - 1);

      int byteins = gSeed;

      buf[(offset)] = (byte) (buf[(offset)] ^ (gLwb ^ byteins));
      for (offset++; offset <= i; offset++)
      {
         buf[(offset)] = (byte) (buf[(offset)] ^ (buf[(offset - 1)] ^ byteins));
      }
      // remember the last byte for chaining
      gLwb = buf[i];
   }


   private void handleCryptStreamMode(boolean permanent, byte[] buf, int offset, int length) throws Exception
   {
      unencrypt(buf, offset, length);
      String initStr = new String(buf, (offset + length) - 9, 9);
      // Encrypt response
      byte[] buf2 = new byte[length + 1];
      System.arraycopy(buf, (offset), buf2, 1, (length));
      encrypt(buf2, 1, length);
      if (permanent)
      {
         if ("PermCrypt".equals(initStr))
         {
            buf2[0] = (byte) 0x07; // Resp.permCrypt
            gbStreamMode = true;
            gbEncryptOn = true;
         }
         else
            throw new ProtocolException("encrypt init failed");
      }
      else
      {
         // Transient
         if ("OffCrypt ".equals(initStr))
         {
            buf2[0] = (byte) 0x06; // Resp.OffOnCrypt
            gbStreamMode = true;
            gbEncryptOn = false;
         }
         else
            throw new ProtocolException("encrypt init failed");
      }
      gWriteStream.writeBytes(buf2, 0, buf2.length);
   }

   private void handleHeaderedPacket(byte[] buf, int offset, int length, QosType reliabilityRequired) throws Exception
   {
      // read cmd byte and skip it

      int cmd = (buf[offset] & 0xFF);
      offset++;
      length--;
      
      LogFacade.verbose(TAG, "handleHeaderedPacket " + "reliability: " + reliabilityRequired + " header:" +cmd  + "offset:" + offset+ " length:" + length);
      switch (cmd)
      {
         case 6:							               //  0x06 stream mode, encryption off
            handleCryptStreamMode(false, buf, offset, length);
            break;
         case 7:							               //  0x07 stream mode, encryption on permanently
            handleCryptStreamMode(true, buf, offset, length);
            break;
         case 2:							               //  0x02 After this is received, the server expects the client to send an additional byte (the encryption key)
            writeCryptSessionKey();
            gbEncryptOn = true;
            break;
         case 1:							               //  0x01, encrypted data
            unencrypt(buf, offset, length);
         case 0:							               //  0x00, unencrypted data
         	gConsumer.consumeData(buf, offset, length, reliabilityRequired);
            break;
         case 3:
         case 4:
         case 5:
         default:
            throw new ProtocolException("unknown cmd byte(" + cmd + ")");
       }
   }

   
   /**
    * In-place decryption via native code, chained from the last byte read.
    */
   private final void unencrypt(byte[] buf, int offset, int length)
   {
      gLrb = NativeDecryptor.unencrypt(buf, offset, length, gSeed, gLrb);
   }

   /*
    Respond with the key
   */
   private void writeCryptSessionKey() throws Exception
   {
      byte[] buf = { 4,
                    0,
                    gSeed };  // session key byte
      gWriteStream.writeBytes(buf, 0, 3, QosType.IcaTransportReliable);
   }
   
   /**
    * Strips the driver header and decrypts incoming data as needed.
    */
   public void consumeData(byte[] buf, int offset, int length, QosType reliabilityRequired) throws Exception
   {
   	if(reliabilityRequired == QosType.IcaTransportUnreliable)
   	{
   		LogFacade.verbose(TAG, "EncryptProtocolDriver " + "offset: " + offset + ", length: " + length + " next consumer:"+ gConsumer);
   		gConsumer.consumeData(buf, offset+1, length-1, reliabilityRequired);
   		return;
   	}
   	
      if (getEnabled())
      {
         if (gbStreamMode)
         {
            if (gbEncryptOn)
               unencrypt(buf, offset, length);
               
            gConsumer.consumeData(buf, offset, length, reliabilityRequired);
         }
         else
            // proprietary packet-format
            handleHeaderedPacket(buf, offset, length, reliabilityRequired);
      }
      else
         gConsumer.consumeData(buf, offset, length, reliabilityRequired);
   }

   // rethrows without declaring the checked exception
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
   {
      throw (T) thrown;
   }
}
