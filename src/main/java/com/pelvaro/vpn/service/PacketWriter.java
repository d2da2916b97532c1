/*
 * Sink that writes each IP packet from the chain back to the VPN interface, then hands the command
 * on through the base Sink process.
 */
package com.pelvaro.vpn.service;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.pelvaro.vpn.commandprocessor.Channel;
import com.pelvaro.vpn.commandprocessor.Sink;
import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.IPPacket;

import java.io.FileOutputStream;
import java.io.IOException;

public class PacketWriter extends Sink
{
	protected final ParcelFileDescriptor Interface;
	protected final FileOutputStream out;

	PacketWriter(ParcelFileDescriptor i) {
		super(null, null);
		Interface = i;
		out = new FileOutputStream(Interface.getFileDescriptor());
	}

	@Override
	protected Command process(Command cmd, Channel<Command> ch) {		
		try{
			
			// Writes only getIPPacketLength bytes, not the whole backing array. Other commands
			// pass through unwritten, and a write failure is only logged.
			if(cmd instanceof IPPacket){
				out.write(((IPPacket)cmd).getData(), 0, ((IPPacket)cmd).getIPPacketLength());
			}
		}catch(IOException e){
			Log.d("vpn", e.getLocalizedMessage());
		}

		return super.process(cmd, ch);
	}
}
