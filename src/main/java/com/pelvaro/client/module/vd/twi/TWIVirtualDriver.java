/*
 * Runs the client end of the CTXTWI channel and hands packet handling to a TWIProcessor.
 * initialize must run first, since it creates the processor that setStack, logoutRequest and
 * processCommand use. Each command is a 1-byte type and a 2-byte unsigned length, passed to the
 * processor with the stream positioned at the payload. writeBytes sends data back on the channel
 * and flushes it.
 */
package com.pelvaro.client.module.vd.twi;

import com.pelvaro.client.module.vd.LogoutRequester;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.hdx.client.capability.CapabilityList;
import com.pelvaro.hdx.client.capability.SeamlessCap;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.session.SessionStack;
import com.pelvaro.hdx.client.util.PatchableOutputStream;

import java.io.IOException;

public final class TWIVirtualDriver extends VirtualDriver implements LogoutRequester
{
	// controlling module parameters
	private static VirtualDriverParameters TWI_MODULE_PARAMETERS = new VirtualDriverParameters("Transparent Windowing",
			1, 1, "CTXTWI", 8192, 1, 0);
	
	private TWIProcessor processor;
	private SessionStack stack;
	
	// Whether initialize() loads the native library
	private boolean loadNativeLib = true;
	
	public TWIVirtualDriver()
	{
		super(TWI_MODULE_PARAMETERS);
	}

	@Override
	public void addInitResponseData(PatchableOutputStream out)
	{
	}
	
	
	@Override
	protected final void driverShutdown()
	{
		if (terminatedFatally()) {
			// Only after a fatal termination, and only when the stack's display state is 2, is the
			// display state updated.
			if (stack.getDisplayState() == 2) {
				stack.updateDisplayState();
			}	
		}
	}
	
	VirtualStream getVirtualStream()
	{
		return vStream;
	}
	
	@Override
	public CapabilityList getCapabilityList()
	{
		CapabilityList list = new CapabilityList();
		// Advertises a single seamless capability to the host.
		list.addCapability(new SeamlessCap(-1));
		return list;
	}
	
	public TWIProcessor getProcessor()
	{
		return processor;
	}

	@Override
	public void initialize(Profile profile)
	{
		processor = new TWIProcessor();
		processor.initialize(this);
		
		if(loadNativeLib) {
			System.loadLibrary("usbredirection-native");
		}
	}
	
	@Override
	public void logoutRequest() {
		processor.exitSeamlessMode();
	}

	@Override
	protected void processCommand() throws IOException
	{
		byte type;
		int length;
		
		// just read the header
		// hand off to sub-modules if need be
		type = vStream.readByte();
		length = vStream.readUInt2();
		processor.dispatchPacket( type, length );
	}
	
	@Override
	public void setCapabilityList(CapabilityList capList)
	{
		SeamlessCap scap = (SeamlessCap) capList.getCapability(3);
	}

	/**
	 * Only takes effect if called before initialize.
	 */
	public void setLoadNativeLib(boolean b)
	{
		loadNativeLib = b;
	}
	
	@Override
	public void setStack(SessionStack stack)
	{
		super.setStack(stack);
		this.stack = stack;
		// Passes the stack on to the processor, so initialize must already have run.
		processor.setStack(stack);
	}
	
	public void writeBytes( byte buffer[], int offset, int length )
	{
		vStream.writeBytes(buffer, offset, length);
		vStream.flush();
	}
}
