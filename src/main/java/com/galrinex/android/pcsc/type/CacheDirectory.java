/*
 * Ties a cache subdirectory to the installed version code. initialize() runs once per process,
 * guarded by a static flag, and first clears the same subdirectory under the files directory; for
 * two specific host package names it also clears a readers directory. It then compares the 4-byte
 * version stored in the cache subdirectory with the current version, deletes the subdirectory when
 * they differ, and rewrites the version file. The log methods walk a directory tree and log each
 * file with its size.
 */
package com.galrinex.android.pcsc.type;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class CacheDirectory
{
	/**
	 * Static, so it is shared by every instance; once it is set, later initialize() calls on any
	 * instance return at once.
	 */
	private static boolean	alreadyInitialized	= false;
	private static final String	TAG					= "galriNex";
	private static final String	subDirectory		= "/galriNex/cache";
	private static final String	fileName			= "/lastVersion.txt";
	private Context			context;
	private String			absDir;

	public CacheDirectory(final Context context)
	{
		this.context = context;
		absDir = this.context.getCacheDir().getAbsolutePath() + subDirectory;
	}

	private void deleteRecursive(final File fileOrDirectory)
	{
		// Children are deleted first because File.delete() fails on a non-empty directory.
		if (fileOrDirectory.isDirectory()) for (final File child : fileOrDirectory.listFiles())
			deleteRecursive(child);
		fileOrDirectory.delete();
	}

	public static boolean isInitialized()
	{
		return alreadyInitialized;
	}

	private void logDirectory(final File directory)
	{
		File[] listing = directory.listFiles();
		for (File file : listing)
			if (file.isFile()) Log.i(TAG, String.format("%s (%d bytes)", file.getAbsolutePath(), file.length()));
		// Files are logged before the method descends, so each directory's own files appear ahead
		// of its subdirectories' contents.
		for (File file : listing)
			if (file.isDirectory()) logDirectory(file);
	}

	public void initialize()
	{
		if (alreadyInitialized) return;
		// Set before the work runs, so a failure below still counts as initialized and is not
		// retried in this process.
		alreadyInitialized = true;

		/*
		 * Remove the same subdirectory from the files directory.
		 */
		String modulePath = this.context.getFilesDir().getAbsolutePath() + subDirectory;
		File f = new File(modulePath);
		if (f.exists()) deleteRecursive(f);
		/*
		 * The service packages also drop their stored readers directory.
		 */
		final String hostAppName = context.getApplicationContext().getPackageName();
		if (hostAppName.equals("com.galrinex.android.credential.service")
				|| hostAppName.equals("com.galrinex.android.pcsclite.service"))
		{
			f = new File(this.context.getFilesDir().getAbsolutePath() + "/readers");
			if (f.exists()) deleteRecursive(f);
		}

		PackageInfo pinfo;
		try
		{
			pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0L));
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			return;
		}
		// The version code is narrowed to int and stored big-endian; for example, 258 becomes 00
		// 00 01 02.
		int versionNumber = (int) pinfo.getLongVersionCode();
		byte[] b = new byte[4];
		b[0] = (byte) (versionNumber >> 24);
		b[1] = (byte) (versionNumber >> 16);
		b[2] = (byte) (versionNumber >> 8);
		b[3] = (byte) versionNumber;

		f = new File(absDir + fileName);
		File dir = new File(absDir);
		try
		{
			if (f.exists())
			{
				BufferedInputStream musInput;
				musInput = new BufferedInputStream(new FileInputStream(f));
				byte[] check = new byte[4];
				check[0] = (byte) musInput.read();
				check[1] = (byte) musInput.read();
				check[2] = (byte) musInput.read();
				check[3] = (byte) musInput.read();
				musInput.close();
				// A matching version leaves the cache intact and skips rewriting the file.
				if (Arrays.equals(b, check)) return;
				Log.w(TAG, "Host application update detected.  Wiping cache directory...");
				deleteRecursive(dir);
			}
		}
		catch (FileNotFoundException e)
		{
			/* No previous version file; it is written below. */
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		try
		{
			// Recreates the directory deleted above, or creates it on the first run, before the
			// version is written.
			dir.mkdirs();
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(absDir + fileName));
			out.write(b);
			out.flush();
			out.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void logCacheDirectory()
	{
		logDirectory(this.context.getCacheDir());
	}

	public void logFilesDirectory()
	{
		logDirectory(this.context.getFilesDir());
	}

	public void logHomeDirectory()
	{
		File home = this.context.getFilesDir().getParentFile();
		Log.d(TAG, "Application 'Home' directory: " + home.getAbsolutePath());
		logDirectory(home);
	}
}
