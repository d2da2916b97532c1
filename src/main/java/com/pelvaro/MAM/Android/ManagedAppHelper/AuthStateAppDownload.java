package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;

public class AuthStateAppDownload extends AuthState
{
	private static final String TAG = "AuthState:AppDownload";
	IAuthHandler wAuthHandler;
	private final SparseArray<String> map = new SparseArray<String>();

	@Override
	public void execute(AuthenticateToStoreThread ats, IAuthHandler authInfo)
	{
		boolean bRun = false;
		ats.setNextState(null);
		// Buffer should not be null, if null then exit and perform no upgrade
		if (ats.mParams.appBuffer != null)
		{
			try
			{
				if (ats.wHttpEntity != null)
				{
					bRun = downloadApp(ats, ats.wHttpEntity);
					if (bRun)
					{
						bRun = getCertificatesFromAPK(ats);
					}
				}
				else
				{
					Log.d(TAG, "http entity is null");
				}
			}
			catch (IllegalStateException ex)
			{
				Log.e(TAG, "Illegal State Exception = " + Log.getStackTraceString(ex));
			}
			catch (IOException ex)
			{
				Log.e(TAG, "IO Exception = " + Log.getStackTraceString(ex));
			}
			if (bRun)
			{
				authInfo.doUpgrade(ats);
			}
			else
			{
				Log.d(TAG, "Upgrade failed");
			}
		}
		else
		{
			Log.e(TAG, "Failed to upgrade application due to failed buffer allocation");
		}
	}

	private boolean downloadApp(AuthenticateToStoreThread ats, HttpEntity httpEntity)
			throws IllegalStateException, IOException
	{
		boolean bRun = false;
		InputStream inStream = httpEntity.getContent();
		BufferedInputStream input = new BufferedInputStream(inStream);
		ZipInputStream zis = new ZipInputStream(input);
		// Write zip file contents to disk
		ZipEntry entry;
		try
		{
			while ((entry = zis.getNextEntry()) != null)
			{
				// Skip entries that would escape the app directory
				if (entry.getName().contains(".."))
				{
					continue;
				}
				String filePath = ats.mParams.appDir + File.separatorChar + entry.getName();
				FileOutputStream fos = null;
				// Allow only a single APK file
				if (filePath.endsWith(".apk"))
				{
					if (ats.mParams.appApk != null)
					{
						// Stop at a second APK
						break;
					}
					ats.mParams.appApk = filePath;
					File fPath = new File(filePath);
					fos = new FileOutputStream(fPath);
					fPath.setReadable(true, false);
				}
				else
				{
					if (filePath.endsWith(".png"))
					{
						// Skip PNG files and do not add to file
						// system storage
					}
					else
					{
						fos = new FileOutputStream(new File(filePath));
					}
				}
				// Only files that we need will have FileOutput streams
				if (fos != null)
				{
					int size;
					while ((size = zis.read(ats.mParams.appBuffer, 0, ats.mParams.appBuffer.length)) > 0)
					{
						fos.write(ats.mParams.appBuffer, 0, size);
					}
					fos.flush();
					fos.close();
					fos = null;
				}
			}
			zis.closeEntry();
			input.close();
			zis.close();
			bRun = true;
		}
		catch (FileNotFoundException ex)
		{
			Log.e(TAG, "File Not Found Exception = " + Log.getStackTraceString(ex));
		}
		catch (IOException ex)
		{
			Log.e(TAG, "IO Exception = " + Log.getStackTraceString(ex));
		}
		return bRun;
	}

	public boolean getCertificatesFromAPK(AuthenticateToStoreThread ats)
	{
		boolean bRun = false;
		JarFile jfile;
		int signatureCount = 0;
		try
		{
			jfile = new JarFile(ats.mParams.appApk);
			Enumeration<JarEntry> entries = jfile.entries();
			while (entries.hasMoreElements())
			{
				JarEntry jentry = entries.nextElement();
				String name = jentry.getName();
				InputStream inStream = jfile.getInputStream(jentry);
				// here we read the stream, but we don't use the result... there
				// must be a better way to read it.
				while (inStream.read(ats.mParams.appBuffer) != -1)
				{}

				if (name.matches("META-INF/.*"))
				// These are signatures in the "META-INF" directory
				{
					if ((name.endsWith(".DSA")) || (name.endsWith(".RSA")))
					{
						signatureCount++;
					}
				}
				else
				{
					Certificate[] certs = jentry.getCertificates();
					if (certs != null)
					{
						for (Certificate cert : certs)
						{
							int certHash = cert.hashCode();
							if (map.indexOfKey(certHash) < 0)
							{
								map.put(certHash, cert.toString());
							}
						}
					}
				}
				inStream.close();
			}

			// We are valid if we have equal number of signatures & certificates
			bRun = (signatureCount != 0 && map.size() == signatureCount);
			jfile.close();

		}
		catch (IOException ex)
		{
			Log.e(TAG, "IO Exception = " + Log.getStackTraceString(ex));
		}
		catch (SecurityException se)
		{
			Log.e(TAG, "Security Exception = " + Log.getStackTraceString(se));
		}
		return bRun;
	}

}
