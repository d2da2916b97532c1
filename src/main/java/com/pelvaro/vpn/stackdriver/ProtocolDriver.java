package com.pelvaro.vpn.stackdriver;

/**
 * Base for stack stages: reads pass to gConsumer, writes pass to gWriteStream, and both must be
 * set before data flows.
 */
public abstract class ProtocolDriver
implements DataConsumer, DataProvider, WriteStream, WriteStreamUser {
	
	public static final int PD_MIX=0x1;  /*module drivers for mix mode*/
	public static final int PD_GZIP=0x2; /*module drivers for GZIP mode*/
	public static final int PD_NOCMP=0x3;  

	
    private boolean gDefaultEnabled;
    private boolean gEnabled;
    protected WriteStream gWriteStream;
    private int protocol;
    
    protected ProtocolDriver(boolean defaultEnabled)
    {
        // Enabled state starts from the constructor value and reset() returns to it.
        gEnabled=defaultEnabled;
        gDefaultEnabled=defaultEnabled;
    }

    /* sets the state of the driver */
    public void setEnabled(boolean state)
    {
        gEnabled=state;
    }
	
    /* gets the state of the driver */
    protected final boolean getEnabled()
    {
        return gEnabled;
    }

    /* resets the state of the driver to what it was on creation */
    public void reset()
    {
        setEnabled(gDefaultEnabled);
    }

    public int getProtocolClass()
    {
    		return this.protocol;
    }
    
    public void setProtocolClass( int protocolIndex) 
    {
    		this.protocol=protocolIndex;
    }

    public void initialize()
    {
    		/*at this point of time no use for this method in any of the modules*/
    }

    @Override
    public void setWriteStream(WriteStream writeStream)
    {
        gWriteStream=writeStream;
    }

    @Override
    public void endWriting(Throwable e)
    {
        // Throws NullPointerException if no write stream was set.
        gWriteStream.endWriting(e);
    }
    
    ///////////////////Out streams 
    
    protected DataConsumer gConsumer=null;

    @Override
    public void setDataConsumer(DataConsumer consumer)
    {
        gConsumer=consumer;
    }

    @Override
    public void endConsuming(int status, Throwable cause)
    {
        // Throws NullPointerException if no consumer was set.
        gConsumer.endConsuming(status, cause);
    }

    @Override
    public void warn(Throwable cause)
    {
        gConsumer.warn(cause);
    }
    

}
