package com.pelvaro.client.module.wd.ica30;

import com.pelvaro.client.Platform;
import com.pelvaro.client.module.td.TransportDriver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.Vector;

/**
 * License management for the ICA client.
 */
final class SerialNumber {
	/*
	 * the name of the file into which we can save the license seed
	 */
	private static final String licenseFileName = "CTX.DAT";
	private static String hostName = null;

	private SerialNumber() {
	}

	/*
	 * obtain the serial number.
	 * 
	 * This is computed with respect to:
	 * <ol>
	 * <li>the network address of the caller.</li>
	 * <li>the license seed value stored in the license file, if one can be found</li>
	 * <li>a hostname obtained via a call to InetAddress.getLocalHost()</li>
	 * </ol>
	 */
	public static final int getSerialNumber(TransportDriver transportDriver) {
		int originalSerialNumber = getOriginalSerialNumber(transportDriver);

		String deviceName = getDeviceName();

		File[] files = getStorageLocations();
		for (int i = 0, length = files.length; i < length; i++) {
			File f = files[i];

			File licenseFile = new File(f, licenseFileName);

			if (licenseFile.exists() && licenseFile.canRead()) {

				FileInputStream fin = null;
				BufferedInputStream bin = null;
				ObjectInputStream oin = null;

				try {
					fin = new FileInputStream(licenseFile);
					bin = new BufferedInputStream(fin);
					oin = new ObjectInputStream(bin);

					Integer seed = (Integer) oin.readObject();

					int newSerialNumber = generateSerialNumber(deviceName, seed);

					return newSerialNumber; // got it, so stop.

				} catch (Exception e) {
					// continue to try next location.
				} finally {
					try {
						oin.close();
					} catch (Exception e) {
					} // close quietly
					try {
						bin.close();
					} catch (Exception e) {
					} // close quietly
					try {
						fin.close();
					} catch (Exception e) {
					} // close quietly
				}
			}
		}

		// if we didn't find any seed in any of the predefined locations then now we try to write a new seed
		// into each location in turn.

		Integer seed = Integer.valueOf(generateLicenseSeed(originalSerialNumber));

		for (int i = 0, length = files.length; i < length; i++) {
			File f = files[i];
			File licenseFile = new File(f, licenseFileName);

			FileOutputStream fout = null;
			BufferedOutputStream bout = null;
			ObjectOutputStream oout = null;

			try {
				fout = new FileOutputStream(licenseFile);
				bout = new BufferedOutputStream(fout);
				oout = new ObjectOutputStream(bout);

				oout.writeObject(seed);
				oout.flush();

				int newSerialNumber = generateSerialNumber(deviceName, seed);

				return newSerialNumber; // stop as soon as we've saved one copy of the seed.
			} catch (Exception e) {
				// try further locations.
			} finally {
				try {
					oout.close();
				} catch (Exception e) {
				} // close quietly
				try {
					bout.close();
				} catch (Exception e) {
				} // close quietly
				try {
					fout.close();
				} catch (Exception e) {
				} // close quietly
			}
		}

		return originalSerialNumber;
	}

	/**
	 * Obtain a name for this device - this is used as part of the seed generation.
	 */
	private static String getDeviceName() {
		return Platform.isUnix() ? getHostName() : getHostName();
	}

	private static String getHostName() {
		if (hostName == null) {
			try {
				InetAddress localAddress = InetAddress.getLocalHost();

				hostName = getUnqualifiedName(localAddress.getHostName());
			} catch (Exception e) {
				hostName = "unknownHostName";
			}
		}

		return hostName;
	}

	private static String getUnqualifiedName(String name) {
		int dotIndex = name.indexOf(".");

		return (dotIndex >= 0 ? name.substring(0, dotIndex) : name);
	}

	/**
	 * file locations where we are permitted to try to read the seed.
	 */
	private static File[] getStorageLocations() {
		Vector files = new Vector();

		if (Platform.isUnix()) {
			File local = new File("/usr/local");
			if (local.exists() && local.canRead() && local.isDirectory()) {
				files.addElement(local);
			}
		} else {
			for (char c = 'C'; c <= 'Z'; c++) {
				String file = (c + ":\\");
				File f = new File(file);
				files.addElement(f);
			}
		}

		String[] propsLookups = new String[] {
				"java.home",
				"user.home"
		};

		for (int i = 0, length = propsLookups.length; i < length; i++) {
			String s = System.getProperty(propsLookups[i]);
			if (s != null && s.length() > 0) {
				File f = new File(s);
				if (f.exists() && f.canRead() && f.isDirectory()) {
					files.addElement(f);
				}
			}
		}

		File[] theFiles = new File[files.size()];
		files.copyInto(theFiles);

		return theFiles;
	}

	/**
	 * Derives a new license seed from the original serial number and the device name.
	 */
	private static int generateLicenseSeed(int oldSN) {
		String name = getDeviceName();

		char[] array = name.toCharArray();

		int newKey = oldSN ^ 0x13d73a65;

		for (int i = array.length - 1; i >= 0; i--) {
			newKey = (newKey << 27 | newKey >>> 5);
			newKey ^= ((int) array[i]);
		}

		return newKey;
	}

	private static final int getOriginalSerialNumber(TransportDriver transportDriver) {
		int serialNumber = 0;

		byte[] address = transportDriver.getClientAddress();

		serialNumber |= ((int) address[5] & 0xff) << 24;
		serialNumber |= ((int) address[2] & 0xff) << 16;
		serialNumber |= ((int) address[4] & 0xff) << 8;
		serialNumber |= ((int) address[3] & 0xff);

		serialNumber ^= 0x13d73a65;

		return serialNumber;
	}

	/**
	 * generate a serial number from the device name and the license seed.
	 */
	private static int generateSerialNumber(final String deviceName, final Integer licenseSeed) {
		int serialNumber = licenseSeed.intValue();

		char[] array = deviceName.toCharArray();

		for (int i = 0, length = array.length; i < length; i++) {
			serialNumber ^= ((int) array[i]);

			serialNumber = (serialNumber << 5 | serialNumber >>> 27);
		}

		serialNumber ^= 0x13d73a65;

		return serialNumber;
	}
}
