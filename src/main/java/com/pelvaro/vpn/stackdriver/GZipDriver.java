/*
 * Decompresses incoming packets and compresses outgoing packets according to a mode whose bits
 * select the direction: bit value 1 compresses writes, and bit value 2 decompresses reads. When
 * incoming decompression is on outside mix mode, packets are accumulated in a fixed buffer. The
 * buffer is then split into blocks, each preceded by a two-byte big-endian length, so a block
 * split across packets is held until it is complete.
 */
package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.commands.DataPacket;
import com.pelvaro.vpn.compress.GZipCompress;
import com.pelvaro.vpn.compress.GZipDecompress;

import java.io.IOException;
import java.nio.ByteBuffer;

public class GZipDriver extends ProtocolDriver  {
	static final byte NONE =0; 
	static final byte GZIP_CLT =1; 
	static final byte GZIP_NS   =2;
	static final byte GZIP   =3;
	static final byte MIX_MODE=6;
	
	static final int MAX_BUFFER_SIZE = 73731; 
	static final byte gZipHeaderLen=2;
	static final byte mixModeHeaderLen=1;
	
	byte  gZipMode;
	boolean  needBuffering;
	ByteBuffer byteBufServData;
	private int dataStartIndex, dataEndIndex; 
	
	public GZipDriver(boolean def , byte mode) {
		super(def);
		gZipMode = mode;
		// Worked example: GZIP_NS (2) and GZIP (3) have bit 2 and do not contain all of MIX_MODE's
		// bits, so they buffer; GZIP_CLT (1) lacks bit 2, and MIX_MODE (6) matches itself, so
		// neither of those buffers.
		if(  (( MIX_MODE != ( gZipMode & MIX_MODE )) && ( NONE !=  (gZipMode & GZIP_NS ) )) ){;
			byteBufServData=ByteBuffer.wrap(new byte[MAX_BUFFER_SIZE]);
			needBuffering=true;
			
		}else{
			byteBufServData=null;
			needBuffering=false;
		}
		
	}

	@Override
	public void consumeData(DataPacket data) throws Exception 
	{			
		// Packets already marked DATA_UNCOMP, or any packet when bit 2 is clear, pass through
		// unchanged.
		if(  ( NONE != ( gZipMode & GZIP_NS ) ) && ( data.getType() != DataPacket.DATA_UNCOMP ) )
		{
			if(needBuffering == false)
			{
				byte uncompressedData[]=GZipDecompress.decompress(data.getData(), data.getOffset() + gZipHeaderLen,data.getLength() + 1);
				data.setData(uncompressedData, 0, uncompressedData.length,DataPacket.DATA_UNCOMP);						
				gConsumer.consumeData(data);
			}
			else
			{
				int dataFromServerLength=data.getLength();					
				if (byteBufServData.position()+dataFromServerLength >  MAX_BUFFER_SIZE)
				{
					// Move the unprocessed bytes to the start of the buffer
					byte [] tempBuf = byteBufServData.array();
					int len = dataEndIndex - dataStartIndex;
					System.arraycopy(tempBuf, dataStartIndex, tempBuf, 0, len);
					byteBufServData.position(len);
					dataStartIndex = 0;
					dataEndIndex = len;
				}
				
				byteBufServData.position(dataEndIndex);
				byteBufServData.put(data.getData(),data.getOffset(),dataFromServerLength);				
				dataEndIndex+=dataFromServerLength;	
				
				if (dataEndIndex>= gZipHeaderLen )
				{
					while(dataEndIndex > dataStartIndex)
					{
						byteBufServData.position(dataStartIndex);
						// Reads the block length as an unsigned big-endian 16-bit value; for
						// example, bytes 0x01 0x00 give 256, so that block is complete only once
						// dataEndIndex reaches dataStartIndex + 258.
						int gzipBlockLength=(int)byteBufServData.getChar() & 0xffff;

						// Exit and wait if we dont have a full block yet...
						if( dataEndIndex < (dataStartIndex+gzipBlockLength+gZipHeaderLen) )
						{
							break;
						}					
						byte uncompressedData[];				
						try
						{
							dataStartIndex+=gZipHeaderLen;				
							uncompressedData=GZipDecompress.decompress(byteBufServData.array(), dataStartIndex, gzipBlockLength);
							// Remove this data block in any case
							dataStartIndex+=gzipBlockLength;							
							if(null != uncompressedData )
							{					
								data.setData(uncompressedData,0,uncompressedData.length,DataPacket.DATA_UNCOMP);
								gConsumer.consumeData(data);
							}				
							else
							{
								// A null result stops processing for this packet; the indices
								// already point past the block, so any following bytes wait for
								// the next packet.
								return;
							}
						}
						catch(IOException ex)
						{				
							throw ex;
						}
					}				
					// When every buffered byte has been consumed, the indices and position reset
					// to zero so the buffer refills from the start.
					if(dataEndIndex == dataStartIndex)
					{				
						dataEndIndex=0;
						dataStartIndex=0;
						byteBufServData.position(0);
					}
				}		
			}
		}
		else
		{
			gConsumer.consumeData(data);
		}
	}

	@Override
	public void writeData(DataPacket data) throws Exception
	{
		if( ( NONE !=(gZipMode& GZIP_CLT ) ) ){

			int hasWritten=0, dataLength=data.getLength();
			while( hasWritten < dataLength)
			{
				byte[] compressedData=GZipCompress.compress(data.getData(),
						(dataLength - hasWritten));
				data.setData(compressedData, 0, compressedData.length,
						DataPacket.DATA_GZIP);
				gWriteStream.writeData(data);
				
				// hasWritten reaches dataLength after the first pass, so each call sends a single
				// compressed packet.
				hasWritten+=(dataLength - hasWritten);	
			}
		}else{
			gWriteStream.writeData(data);
		}
	}

}
