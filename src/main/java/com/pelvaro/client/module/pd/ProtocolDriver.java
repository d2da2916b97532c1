package com.pelvaro.client.module.pd;

import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.DataProvider;
import com.pelvaro.client.module.LoadableICAModule;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.WriteStream;
import com.pelvaro.client.module.WriteStreamUser;
import com.pelvaro.hdx.client.capability.QosCapability.QosType;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.util.PatchableOutputStream;

/**
 * Base class for all protocol drivers.
 */

public abstract class ProtocolDriver extends LoadableICAModule implements DataConsumer, DataProvider, WriteStream, WriteStreamUser
{
   protected DataConsumer  gConsumer = null;
   protected WriteStream gWriteStream;
   private final ProtocolDriverParameters pdParams;
   
   protected ProtocolDriver(boolean enabled, ProtocolDriverParameters pdParams)
   {
      super(pdParams);
      
      gEnabled = enabled;
      gDefaultEnabled = enabled;
      
      this.pdParams = pdParams;
   }
   
   /**
    * Default implementation that does nothing.
    * @param output Data to be added to the connection string
    */
   public void addInitResponseData(PatchableOutputStream output)
   {   
   }
   
   // implement DataConsumer interface
   public void endConsuming(int errorCode, Throwable caller)
   {
      gConsumer.endConsuming(errorCode, caller);
   }

   /** 
    * Method: endWriting - pass-thru call to the write stream.
    */
   public void endWriting(Throwable caller)
   {
      gWriteStream.endWriting(caller);
   }
   
   protected final boolean getEnabled()
   {
      return gEnabled;
   }
   
   public int getProtocolClass()
   {
      return pdParams.protocolClass;
   }
   
   /**
    * Default implementation that does nothing.
    */
   public void initialize(Profile profile) throws ModuleException
   {
   }

   public void reset()
   {
      setEnabled(gDefaultEnabled);
   }
   
   // implement DataProvider interface
   public void setDataConsumer(DataConsumer consumer)
   {
      gConsumer = consumer;
   }
   
   /**
    * Enables or disables this driver.
    */
   public void setEnabled(boolean enable)
   {
      gEnabled = enable;
   }

   // implement WriteStreamUser interface
   public void setWriteStream(WriteStream writeStream)
   {
      gWriteStream = writeStream;
   }
   
   /**
    * Method: warn() - pass-thru call to the data consumer.
    */
   public void warn(Throwable caller)
   {
      gConsumer.warn(caller);
   }
   
   synchronized public void writeBytes(byte[] buf, int offset, int length, QosType reliabilityRequired) throws Exception
   {
		if(offset < 1)
		{
			byte[] buf1 = new byte[length+1];
			System.arraycopy(buf, (offset), buf1, 1, (length));
			buf = buf1;
			offset = 1;
		}
		
		// Append header for Basic ICA packet.
		buf[offset-1] = 0; 		   //0x00, reliable
		gWriteStream.writeBytes(buf, offset - 1, length + 1, reliabilityRequired);
   }
   
   public static final int PD_FRAME = 9;
   public static final int PD_ENCRYPT = 11;
   private boolean gEnabled;
   private boolean gDefaultEnabled;
}
