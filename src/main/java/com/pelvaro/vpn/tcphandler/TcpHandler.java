/*
 * Routes TCP packets between the tunnel side and a local listener on port 3128 by rewriting
 * addresses and ports. Each connection is tracked in the shared PortMap. A bare SYN on an unknown
 * port creates an entry and goes out on the app-detector channel. A SYN arriving on in-port 2 runs
 * a TcpConnectionThread that opens a ConnectionStack and redirects the SYN to the listener. Later
 * packets are matched by port, update FIN, RST and ACK state, and are rewritten either toward the
 * listener or back to the application.
 */
package com.pelvaro.vpn.tcphandler;

import com.pelvaro.vpn.commandprocessor.DIDOCommandProcessor;
import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.TCPPacket;
import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.vpn.service.ConnectionParameters;
import com.pelvaro.vpn.stackdriver.ConnectionStack;

import java.util.concurrent.Callable;
import java.util.logging.Logger;

public class TcpHandler extends DIDOCommandProcessor {
    //Always these IN/OUT, used in InPort/OutPort.
	final static int PacketWriterInPort = 1;
	/**
	 * In-port 2 carries SYNs that need a connection opened, and every other in-port is handled as
	 * packet traffic. Out channel 1 passes packets on, and channel 2 sends a new SYN to app
	 * detection.
	 */
	final static int AppDetectorInPort = 2;
	final static int PacketProduceOutChannel=1;
	final static int AppDetectorOutChannel =2;

	public static final byte _TCP_FIN 	= (byte) 0x01;
    public static final byte _TCP_SYN 	= (byte) 0x02;
    public static final byte _TCP_ACK 	= (byte) 0x10;
    public static final byte _TCP_RST 	= (byte) 0x04;
    
	private static final Logger LOGGER = Logger.getLogger(TcpHandler.class.getName());
    private static PortMap portmap=PortMap.instance();
    /**
     * Packets whose source port equals this value come from the listener; all others are treated
     * as coming from the tunnel side.
     */
    private static short listnerPort=(short)3128;
    private ConnectionParameters connParams;
    
    /**
     * Runs as a task through processTask, so the ConnectionStack is opened outside process. call
     * returns the SYN to send on, or null when setup fails.
     */
    class TcpConnectionThread implements Callable<Command>
	{
		TCPPacket synpacket;
		int tunMode;
		TcpConnectionThread(TCPPacket pkt,int tunmode)
		{
			synpacket=pkt;
			tunMode = tunmode;
		}
		
		public Command call() throws Exception
		{
			 Command retCommand=null;
			 
				short srcPort=synpacket.getSourcePort();
				short destPort=synpacket.getDestPort();
				int destIp = synpacket.getDestIPAddress();
				
				// For DNS connections (port 53), the destination becomes the service's real DNS
				// server instead of the address in the SYN, but only if the service exists.
				if((destPort & 0xffff) == 53){
					CitrixVpnService service = CitrixVpnService.getInstance();
					if(service!=null){
					destIp = service.getRealDnsServer();
					}
				}	
				
				
				ConnectionStack tcpConnectionStack=null;
				ConnectionStack.ConnectionType type;
				
				// tunMode 0 picks DIRECTTCP; 1 and every other value pick TCP.
				if (tunMode==0){
					type = ConnectionStack.ConnectionType.DIRECTTCP;
				}
				else if(1==tunMode)
				{
					type = ConnectionStack.ConnectionType.TCP;
				}
				else
				{
					type = ConnectionStack.ConnectionType.TCP;
				}
				
				// Ports are passed as unsigned decimal strings, so a source port stored as
				// (short)-25536 becomes "40000".
				tcpConnectionStack = ConnectionStack.getConnectionStack(type, connParams, destIp, (srcPort & 0xffff) + "", (destPort & 0xffff) + "");
				
				 // On success, the entry gets its stack and becomes ESTABLISHED, and the same SYN
				 // is rewritten toward the listener and sent on channel 1. On failure, the entry
				 // is removed and the packet released, so nothing is sent.
				 if (tcpConnectionStack!=null)
			      {
			    			portmap.setDescriptor(srcPort, tcpConnectionStack);  
			    			portmap.setConnectionState(srcPort, PortMapObj.ESTABLISHED);
			    			redirectToListner(synpacket);
			 			LOGGER.info("get /cs returns OK for"+(srcPort&0xffff));
			 			synpacket.setOutport(PacketProduceOutChannel);
			 			retCommand=synpacket;
			      }
			      else{
			    	  LOGGER.info("get /cs returns null for "+(srcPort&0xffff));
			    	  portmap.delete(srcPort);
			    	  synpacket.release();
			      }
			return retCommand;
		}
	}

	public TcpHandler(final ConnectionParameters connParams) {
		this.connParams = connParams;
    }

    @Override
    protected Command process(final Command packet, int inChannel) {
    	Command retCommand = null;
        if (packet instanceof TCPPacket) {
        	short curSourcePort,orgSrcPort,orgDestPort=0,finState=0;
            byte tcpFlags;
            int sourceIP,destIP;
            
            TCPPacket packetTcp=(TCPPacket) packet;
            retCommand = packetTcp;
            //curXXX implies :current
            int curSPortInt;
            int curDPortInt;
            int orgSPortint; 
            PortMapObj portMapPtr;   

            curSourcePort=packetTcp.getSourcePort();
            curSPortInt=((int) curSourcePort & 0xffff);
            
            packetTcp.clearOutports();
            
            //New Port Connections
            if (inChannel == AppDetectorInPort)
            {
                //Short running task for concurrent threads.
                Callable<Command> CConcTcpConn = new TcpConnectionThread(packetTcp,packet.isTunMode());
                processTask(CConcTcpConn);
                // the SYN is passed on by the asynchronous task
                retCommand = null;
            }
            else //1 - implies SOCKET producing task...Handover to producer...
            {
				tcpFlags = packetTcp.getFlags();
                // Direction is decided by the source port alone. For tunnel packets, the PortMap
                // key is the source port. For listener packets, it is the destination port, which
                // carries the client's original port back.
                if (curSourcePort != listnerPort){
                	// Coming from Tunnel
                	// Could be a New connection from a foreign SRC
                	// Or Could be response of an ongoing conn
                	sourceIP=packetTcp.getSourceIPAddress();
                    destIP=packetTcp.getDestIPAddress();
                    curDPortInt=((int) packetTcp.getDestPort() & 0xffff);
                    orgSrcPort = curSourcePort;
                    orgSPortint=orgSrcPort & 0xffff; //orgsp to send to Listener.
                    portMapPtr = portmap.get(orgSrcPort);
                    
                    if (portMapPtr!=null){
                    	orgDestPort=portMapPtr.getDestPort(); //get Orig DP
                    }
                	   
                } else{
                	//i.e. curSourcePort == listnerPort
                    //COME FROM Listener
                    //can be followup ACK, Fin packet sent back on tunnel
                    
                    sourceIP=packetTcp.getSourceIPAddress();
                    destIP=packetTcp.getDestIPAddress();
                    curDPortInt = ((int) packetTcp.getDestPort() & 0xffff); //actual sp, sent back
                    orgSrcPort = packetTcp.getDestPort(); //actual SPORT to send to Server.
                    orgSPortint=orgSrcPort & 0xffff;
                    portMapPtr = portmap.get(orgSrcPort);
                    if (portMapPtr!=null){
                    	orgDestPort=portMapPtr.getDestPort();
                    }
                }

                packetTcp.setOutport(PacketProduceOutChannel);
            
            // orgDestPort starts at 0 and is set only when the lookup finds an entry, so a nonzero
            // value means the port is tracked.
            if(orgDestPort!=0){ //Takes care of both :Redirect to Listener and SEND BACK to App
            	if ((tcpFlags&_TCP_FIN)==_TCP_FIN)
                {
                    byte newstate=portMapPtr.initiateFin();
                    LOGGER.info("FIN for SP :"+curSPortInt+
                                           " DP :"+curDPortInt+
                                           " NewState: "+newstate);
                }
                else if ((tcpFlags&_TCP_RST)==_TCP_RST)
                {
                    LOGGER.info("RST for sp :"+curSPortInt+
                                           " DP :"+curDPortInt);
                    portmap.delete(orgSrcPort);
                }
            	
            	else if ((tcpFlags&_TCP_SYN)==_TCP_SYN && (tcpFlags&_TCP_ACK)!=_TCP_ACK)
                {
                    // A bare SYN for a port already tracked is dropped unless the state is CLOSED.
                    // New entries start in SYN_SENT, so a repeated first SYN is discarded here.
                    byte curState=portMapPtr.getConnectionState();
                    if (curState!=PortMapObj.CLOSED)
                    {
                        LOGGER.warning("Duplicate SYN FROM SP :"+curSPortInt+
                                       " PrevState = "+curState);
                        packetTcp.release();
                        return null;
                    }
                }
            	
                else if ((tcpFlags&_TCP_ACK)==_TCP_ACK)
                {
                    // The ACK that follows the second FIN finds FIN_WAIT_2 and removes the entry.
                    // That ACK is still forwarded, and later packets on the port take the
                    // lookup-failed branch.
                    finState=portMapPtr.getConnectionState();
                    if (finState==PortMapObj.FIN_WAIT_2)//this is responding ACK for Fin
                    {
                        LOGGER.fine("FINAL ACK removing portmap for sp :"+orgSPortint);
                        portmap.delete(orgSrcPort);
                    }
                }
                
                // From the listener, the packet goes back to the application with the original
                // destination port restored as its source. Otherwise it goes to the listener.
                if (curSourcePort==listnerPort)
                	redirectToApp(packetTcp,orgDestPort);
                else
                {
                	redirectToListner(packetTcp);
                }
            }
            //==============================================
            //replies for portmap lookup fail.
            //==============================================
            else {
            		
            	// A bare SYN on an unknown port creates the entry with tunMode true and no
            	// ConnectionStack yet. It goes to app detection instead of being forwarded.
            	if ((tcpFlags&_TCP_SYN)==_TCP_SYN && (tcpFlags&_TCP_ACK)!=_TCP_ACK)
                {
                	portmap.put(new PortMapObj(sourceIP,destIP,curSourcePort,(short)curDPortInt,null,true));
                    	LOGGER.info("NEW SYN SP :"+curSPortInt);
                    packet.clearOutports();
					packet.setOutport(AppDetectorOutChannel); //send it to new Connection thread.
					retCommand = packet; 
				}
                else if ((tcpFlags&_TCP_RST)!=_TCP_RST)
                {
                    // A non-RST packet on an unknown port is tracked anyway with its own ports and
                    // redirected to the listener if it comes from the tunnel side. From the
                    // listener it is dropped.
                    LOGGER.info("NOT IN PORTMAP SPORT :"+orgSPortint);
                    {
                    	if (curSourcePort!=listnerPort)
                    	{
    	                    portmap.put(new PortMapObj(sourceIP,destIP,curSourcePort,(short)curDPortInt,null,true));
    	                    redirectToListner(packetTcp);
                    	}
                    	else
                    	{
                    		LOGGER.fine("From listner NOT IN PORTMAP Dropping");
                    		packetTcp.release();
                    		retCommand = null;
                    	}
                   }
                }
                else
                {
                    LOGGER.fine("NOT IN PORTMAP Dropping :"+orgSPortint);
                    packetTcp.release();
                    retCommand = null;
                }                                             
            }
          }
        
        }
        else {
          LOGGER.info("Not a tcp packet ignoring");
          packet.release();
        }
        return retCommand;
    }

    /**
     * Swaps source and destination addresses and points the destination port at the listener. The
     * source port is kept as the connection key, and the TCP checksum is recomputed after the
     * header changes.
     */
    void redirectToListner(TCPPacket packet)
    {
    	int destip;
        destip=packet.getDestIPAddress();
        packet.setDestIPAddress(packet.getSourceIPAddress());
       
        packet.setSourceIPAddress(destip);
        packet.setDestPort(listnerPort);
        packet.computeTCPChecksum(true);
        
        return;
    }

    /**
     * Reverses redirectToListner: the addresses are swapped back, and the listener's source port
     * is replaced with the connection's original destination port. The destination port already
     * holds the client's port.
     */
    void redirectToApp(TCPPacket packet, short orgport)
    {
		int destip;
		destip=packet.getDestIPAddress();
		packet.setDestIPAddress(packet.getSourceIPAddress());
		packet.setSourceIPAddress(destip);
		packet.setSourcePort(orgport);
		packet.computeTCPChecksum(true);
		
		return;
    }
    
    @Override
    public void shutDown(){
    	// PortMap is a process-wide singleton, so clearing it drops every tracked connection, not
    	// just this handler's.
    	portmap.clear();
    	super.shutDown();
    }
}
