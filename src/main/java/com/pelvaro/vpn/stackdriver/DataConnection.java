/*
 * Common contract for the tunnel's byte transports: connect, send and receive raw bytes, cancel,
 * and report the tunnel type and CSIP. Reconnection and connectivity notifications default to
 * doing nothing, and reconnect returns false unless a subclass overrides it.
 */
package com.pelvaro.vpn.stackdriver;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

/** abstraction over Data connection.
* An API representing data connection used by data driven tasks. 
* 
*/
public abstract class DataConnection implements Observer
{
    public abstract void connect() throws IOException ;
    public abstract void sendData(byte[] data, int offset, int size) throws IOException ;
    public abstract int receiveData(byte[] data, int offset, int size) throws IOException;
    public abstract void cancel() throws java.io.IOException;

    public abstract String    getTunnelType();
    public abstract String    getCSIP();
    public boolean reconnect(String ex) throws InterruptedException {return false;}
    @Override
    public void update(Observable o, Object obj){}

}
