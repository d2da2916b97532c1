package com.pelvaro.vpn.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtils {
	
	private static String DELIMITER = "@";
	
	public static void delete(Context ctx, String pathSuffix, String serverAddress, int profileId){
		// On Android, getDir creates the directory if it does not exist yet.
		File directory = ctx.getDir(pathSuffix, Context.MODE_PRIVATE);
		File myFile = new File(directory, serverAddress+DELIMITER+profileId);
		
		if(myFile.exists()){
			boolean result = myFile.delete();
			if(result)
				Log.v("VPN FileUtils", "deleted the server config file" + myFile.getAbsolutePath());
			else
				Log.v("VPN FileUtils", "the is no server config file/Couldn't delete it");
		}
	}
	
	public static void write(Context ctx, String pathSuffix, String serverAddress, int profileId, byte[] config){
		
		
		File directory = ctx.getDir(pathSuffix, Context.MODE_PRIVATE);
		File myFile = new File(directory, serverAddress+DELIMITER+profileId);
		Log.v("VPN FileUtils", "Writing config to file..." + myFile.getAbsolutePath());
		OutputStream output = null;
		try {
			// FileOutputStream truncates an existing file, so each write replaces the previous
			// config rather than appending to it.
			output = new BufferedOutputStream(new FileOutputStream(myFile));
			output.write(config);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.v("VPN FileUtils", "Writing to file failed");
		} catch (IOException e) {
			e.printStackTrace();
			Log.v("VPN FileUtils", "Writing to file failed");
		}finally{
			try {
				if(output != null){
					output.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.v("VPN FileUtils", "Writing to file failed");
			} catch (IOException e) {
				e.printStackTrace();
				Log.v("VPN FileUtils", "Writing to file failed");
			}
		}
	}
	
	public static byte[] read(Context ctx, String pathSuffix, String serverAddress, int profileId){
				
		File directory = ctx.getDir(pathSuffix, Context.MODE_PRIVATE);
		File myFile = new File(directory, serverAddress+DELIMITER+profileId);
		Log.v("VPN FileUtils", "Reading config from a file named : " + myFile.getAbsolutePath());
		
		// The full 1024-byte array is returned, not a trimmed copy. Bytes past the end of the file
		// stay zero, and callers cannot learn the file's length from the result.
		byte[] bytes = new byte[1024];
		BufferedInputStream input = null;
		int count = 0;
		try{
			input = new BufferedInputStream(new FileInputStream(myFile));
			// Reads one byte per call while available() reports more. A file longer than 1024
			// bytes makes bytes[count] throw ArrayIndexOutOfBoundsException, which neither catch
			// block handles.
			while(input.available()>0){
				bytes[count] = (byte) input.read();
				count++;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A missing file gives null, not an empty array.
			bytes = null;
		} catch (IOException e) {
			e.printStackTrace();
			bytes = null;
		}finally{
			// A failure on close also sets the result to null, even after every byte was read.
			try {
				if(input != null){
					input.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				bytes = null;
			} catch (IOException e) {
				e.printStackTrace();
				bytes =null;
			}
		}
		return bytes;
	}
}
