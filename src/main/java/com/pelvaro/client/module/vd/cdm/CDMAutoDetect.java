package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.client.Platform;
import com.pelvaro.client.Util;
import com.pelvaro.client.icaprofile.LightweightICAProfile;
import com.pelvaro.client.icaprofile.ReadableICAProfile;

import java.io.File;

public class CDMAutoDetect {

	public static void detectDrives(LightweightICAProfile profile) {
		// Check to see if the host OS has broken HOME
		if (!Platform.hasBrokenUserHome()) {
			// Check to see if we're auto detecting the HOME drive
			boolean detectHome = ReadableICAProfile.Property.getBoolean(profile,
					ReadableICAProfile.Property.key("user", "WFClient", "DriveMappingAutoDetectHome"), true);

			if (detectHome) {
				// Get the desired HOME drive letter
				String homedrive = ReadableICAProfile.Property.getString(profile,
						ReadableICAProfile.Property.key("user", "WFClient", "DriveMappingHomeDrive"), "H").toUpperCase();

				// Validate the drive letter
				if (homedrive.length() < 1)
					homedrive = "H";
				char c = homedrive.charAt(0);
				if (homedrive.length() != 1 || c < 'A' || c > 'Z')
					return;

				// Reached only when the profile allows home detection and the letter is a single
				// A-Z.
				detectHomeDirectory(profile, homedrive);
			}
		}
	}


	// Attempt to automatically detect the HOME drive.
	private static void detectHomeDirectory(LightweightICAProfile profile, String drive) {

		boolean configured;

		// Any existing setting for this letter in the profile takes priority, so detection never
		// overrides it.
		if (isDriveConfigured(profile, drive))
			configured = true;
		else
			configured = false;

		if (!configured) {
			// Fetch the HOME directory using System.getProperty( "user.home" ).
			// Drive paths are specific to each platform. DOS-style drive letters are not LINUX-style.
			String path = System.getProperty( "user.home" );

			// Do not create the drive mapping if the platform uses DOS-style paths and the drive is 'A:' or 'B:'
			boolean doMap = true;
			String path8 = null;
			// On DOS-style platforms a home directory on A: or B: is not mapped.
			if (Platform.usesDosStyleDrivePaths())
			{
				path8 = path.toUpperCase();
				if (path8.startsWith("A:") || path8.startsWith("B:"))
					doMap = false;
			}

			if (doMap)
				addDrive(profile, drive, path, true);
		}
	}

	/**
	 * A drive counts as configured if any one of its path, enabled, read, write or removable keys
	 * has a non-empty value.
	 */
	private static boolean isDriveConfigured(LightweightICAProfile profile, String drive) {
		// Check to see if this drive is already specified anywhere in the ICA file
		boolean configured = false;
		if (!Util.isEmpty(profile.getProperty(ReadableICAProfile.Property.key("user", "WFClient", "DrivePath"+drive))))
			configured = true;
		if (!Util.isEmpty(profile.getProperty(ReadableICAProfile.Property.key("user", "WFClient", "DriveEnabled"+drive))))
			configured = true;
		if (!Util.isEmpty(profile.getProperty(ReadableICAProfile.Property.key("user", "WFClient", "DriveReadAccess"+drive))))
			configured = true;
		if (!Util.isEmpty(profile.getProperty(ReadableICAProfile.Property.key("user", "WFClient", "DriveWriteAccess"+drive))))
			configured = true;
		if (!Util.isEmpty(profile.getProperty(ReadableICAProfile.Property.key("user", "WFClient", "DriveRemovable"+drive))))
			configured = true;
		return configured;
	}

	private static void addDrive(LightweightICAProfile profile, String drive, String path, boolean writable) {
		// Ensure the directory ends with a separator
		String path8 = path;
		// Only a local copy gets the separator, and the profile is not changed here.
		if (!path8.endsWith(File.separator))
			path8 += File.separator;
	}
}
