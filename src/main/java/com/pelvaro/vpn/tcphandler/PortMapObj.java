/*
 * Holds one tracked TCP connection: client and server addresses and ports, the ConnectionStack
 * carrying it, a tunnel-mode flag, a state byte and a compression flag. Each object starts in
 * SYN_SENT, and its state changes through setConnectionState or initiateFin. PortMap stores these
 * objects by source port.
 */
package com.pelvaro.vpn.tcphandler;

import com.pelvaro.vpn.stackdriver.ConnectionStack;

public class PortMapObj {
	//connection state
	static byte SYN_SENT = 1;
	/**
	 * The states are distinct powers of two, but the shown code assigns and compares them whole
	 * with == and never combines them.
	 */
	static byte ESTABLISHED = 2;
	static byte FIN_WAIT_1 = 4;
	static byte FIN_WAIT_2 = 8;
	static byte CLOSED = 0;
	
	//compression
	static byte COMPRESS_NONE=0;
	static byte COMPRESS_GZIP=1;
	
	ConnectionStack tcpConnStack;
    private int srcIp;
    private int destIp;

    private short srcPort;
    private short destPort;
    private boolean tunMode;

    private byte connection_state;
    
    private byte compression_flag;

    public PortMapObj(int cip,int sip,short cp,short sp,ConnectionStack desptr,boolean tunmode)
    {
        srcIp=cip;
        destIp=sip;
        srcPort=cp;
        destPort=sp;
        
        tcpConnStack=desptr;
        tunMode=tunmode;
        // When a portMapObj is being created that means that a SYN is sent.
        connection_state=SYN_SENT;
        
        compression_flag = COMPRESS_NONE;
    }

    public int getSrcIp() {
        return srcIp;
    }

    public int getDestIp() {
        return destIp;
    }

    public short getSrcPort() {
        return srcPort;
    }

    public short getDestPort() {
        return destPort;
    }

    public boolean getTunMode() {
        return tunMode;
    }

    public ConnectionStack getDescriptor() {
        return tcpConnStack;
    }

    public void setDescriptor(ConnectionStack desptr) {
        tcpConnStack=desptr;
    }
    
    public void setConnectionState(byte newState) {
        connection_state=newState;
    }
    
    public byte getConnectionState(){
    	return connection_state;
    }

    
    public void setCompressionFlag(byte newFLag) {
    	compression_flag=newFLag;
    }
    
    public byte getCompressionFlag(){
    	return compression_flag;
    }

    
    /**
     * A FIN moves any state other than FIN_WAIT_1 (ESTABLISHED, SYN_SENT or FIN_WAIT_2) to
     * FIN_WAIT_1. A FIN seen in FIN_WAIT_1 moves to FIN_WAIT_2. The initial CLOSED value is always
     * overwritten.
     */
    public byte initiateFin(){
    	byte newstate=CLOSED;
    	
    	if(getConnectionState()==FIN_WAIT_1){
    		 setConnectionState(FIN_WAIT_2);
    		 newstate=FIN_WAIT_2;
    	}
    	else{
    		setConnectionState(FIN_WAIT_1);
    		newstate = FIN_WAIT_1;
    	}
    	return newstate;// return the state in which the FIN was sent.
    }
}
