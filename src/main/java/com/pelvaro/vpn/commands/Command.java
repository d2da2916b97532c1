package com.pelvaro.vpn.commands;

import android.util.Log;

import com.pelvaro.vpn.pool.PoolableObject;

import java.util.Iterator;

/**
 * Command - Command Pattern
 * Command pattern is used to represent action in java objects so that they can be
 * queued and dispatched easily.
 */

public abstract class Command extends PoolableObject implements Runnable
{
    private long timeStamp = 0;
    private boolean outPort1=false;
    private boolean outPort2=false;
    private int tunMode = 1;
    public Command() {}

    public void setTunMode(int mode) {
       tunMode = mode;
    }

    public int isTunMode() {
        return tunMode;
    }

    public boolean isOutport(int port) {
    	if (port==1) return outPort1;
    	else return outPort2;
    }  

    public void setTimeStamp(long t)
    {
        timeStamp = t;
    }
    
    public long getTimeStamp()
    {
        return timeStamp;
    }
    
    public void setOutport(int port) {
    	if (port==1) {
    	      outPort1 = true;
    	}
    	else {
    		outPort2 = true;
    	}
    }
    
    public void clearOutports()
    {
    	outPort1 = false;
    	outPort2 = false;
    }
    
    public void run ()
    {
        /* Not Implemented by Default */
    	Log.d("Command","run");
    }

    /**
     * Visitor entry point: concrete {@link Command} subclasses call the matching
     * {@link CommandAdapter} method for their type. By default the command is returned unchanged.
     * @param adapter the visitor
     * @return the command produced by the adapter
     */
    public Command dispatch(CommandAdapter adapter)
    {
        return this;
    }

    public void add (Command c) throws Exception
    {
        throw new Exception("");
    }

    public void remove (Command c) throws Exception
    {
        throw new Exception("");
    }

    public void clear () throws Exception
    {
        throw new Exception("");
    }

    public Iterator<Command> createIterator() {
        return NullIterator.nullIterator();
    }

    public final Command Copy() {
        Command result = _Copy();
        return result;
    }
   protected abstract Command _Copy();
}
