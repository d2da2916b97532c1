/*
 * Builds a plain-text report of the device for feedback: labels from string resources, each
 * followed by a Build field, then heap sizes, two touchscreen features and the app version.
 * getFeedbackInformationString drives the whole build, calling getMemoryInformationString for the
 * memory part and getEmailString for every label. The forceEnglish flag flows through each call,
 * so one report is either all localized or all English. The result is also kept in the inherited
 * m_feedbackString, which each call overwrites.
 */
package com.pelvaro.client.feedbackproviders;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.VERSION;
import com.pelvaro.client.VersionSpecific.HoneycombHelper;

public class PostFroyoFeedbackProvider extends FeedbackProvider
{
	/**
	 * Used for resource lookups, the package manager and the activity manager on every report.
	 */
	private Context m_context;

	public PostFroyoFeedbackProvider(Context context)
	{
		super();
		m_context = context;
	}

	/**
	 * The code inserts only one newline, after the opening prefix, and each label is joined
	 * straight onto the previous value, so any separators or line breaks between entries must come
	 * from the label texts themselves. The Android version prefix gets no value and works as a
	 * heading for the three version fields after it.
	 */
	public String getFeedbackInformationString(boolean forceEnglish)
	{
		// FIXME: Refactor this to use a StringBuilder to remove frivolous string allocations.
		m_feedbackString = getEmailString(m_context, forceEnglish, R.string.aboutMyDevicePrefix, com.pelvaro.Receiver_Classic.R.string.aboutMyDevicePrefix_en) + "\n" +
				   getEmailString(m_context, forceEnglish, R.string.deviceInfoBuildBoard, com.pelvaro.Receiver_Classic.R.string.deviceInfoBuildBoard_en) + Build.BOARD +
				   getEmailString(m_context, forceEnglish, R.string.deviceInfoBuildBrand, com.pelvaro.Receiver_Classic.R.string.deviceInfoBuildBrand_en) + Build.BRAND +
				   getEmailString(m_context, forceEnglish, R.string.deviceInfoBuildCPUABI, com.pelvaro.Receiver_Classic.R.string.deviceInfoBuildCPUABI_en) + Build.CPU_ABI +
				   getEmailString(m_context, forceEnglish, R.string.deviceInfoBuildCPUABI2, com.pelvaro.Receiver_Classic.R.string.deviceInfoBuildCPUABI2_en) + Build.CPU_ABI2 +
				   getEmailString(m_context, forceEnglish, R.string.deviceInfoBuildDevice, com.pelvaro.Receiver_Classic.R.string.deviceInfoBuildDevice_en) + Build.DEVICE +
				   getEmailString(m_context, forceEnglish, R.string.deviceInfoBuildDisplay, com.pelvaro.Receiver_Classic.R.string.deviceInfoBuildDisplay_en) + Build.DISPLAY +
				   getEmailString(m_context, forceEnglish, R.string.deviceInfoBuildFingerPrint, com.pelvaro.Receiver_Classic.R.string.deviceInfoBuildFingerPrint_en) + Build.FINGERPRINT +
				   getEmailString(m_context, forceEnglish, R.string.deviceInfoBuildHardware, com.pelvaro.Receiver_Classic.R.string.deviceInfoBuildHardware_en) + Build.HARDWARE +
				   getEmailString(m_context, forceEnglish, R.string.deviceInfoBuildID, com.pelvaro.Receiver_Classic.R.string.deviceInfoBuildID_en) + Build.ID +
				   getEmailString(m_context, forceEnglish, R.string.deviceInfoBuildManufacturer, com.pelvaro.Receiver_Classic.R.string.deviceInfoBuildManufacturer_en) + Build.MANUFACTURER +
                   getEmailString(m_context, forceEnglish, R.string.deviceInfoBuildModel, com.pelvaro.Receiver_Classic.R.string.deviceInfoBuildModel_en) + Build.MODEL +
				   getEmailString(m_context, forceEnglish, R.string.deviceInfoBuildProduct, com.pelvaro.Receiver_Classic.R.string.deviceInfoBuildProduct_en) + Build.PRODUCT +
				   getEmailString(m_context, forceEnglish, R.string.deviceInfoBuildType, com.pelvaro.Receiver_Classic.R.string.deviceInfoBuildType_en) + Build.TYPE +
				   getEmailString(m_context, forceEnglish, R.string.androidVersionPrefix, com.pelvaro.Receiver_Classic.R.string.androidVersionPrefix_en) +
				   getEmailString(m_context, forceEnglish, R.string.deviceInfoVersionIncremental, com.pelvaro.Receiver_Classic.R.string.deviceInfoVersionIncremental_en) + Build.VERSION.INCREMENTAL +
				   getEmailString(m_context, forceEnglish, R.string.deviceInfoVersionRelease, com.pelvaro.Receiver_Classic.R.string.deviceInfoVersionRelease_en) + Build.VERSION.RELEASE +
				   getEmailString(m_context, forceEnglish, R.string.deviceInfoVersionSDK, com.pelvaro.Receiver_Classic.R.string.deviceInfoVersionSDK_en) + Build.VERSION.SDK_INT +
				   getMemoryInformationString(m_context, forceEnglish);
		// Feature checks run after the Build fields and memory block, so they land at the end of
		// the report, just before the app version.
		PackageManager pm = m_context.getPackageManager();
		boolean bMt = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
		// Multitouch support is shown with the shared true/false label strings rather than a raw
		// boolean.
		m_feedbackString += getEmailString(m_context, forceEnglish, R.string.otherFeaturePrefix, com.pelvaro.Receiver_Classic.R.string.otherFeaturePrefix_en) + getEmailString(m_context, forceEnglish, R.string.deviceInfoMultiTouch, com.pelvaro.Receiver_Classic.R.string.deviceInfoMultiTouch_en) +
						  (bMt ? getEmailString(m_context, forceEnglish, R.string.infoValueTrue, com.pelvaro.Receiver_Classic.R.string.infoValueTrue_en) : getEmailString(m_context, forceEnglish, R.string.infoValueFalse, com.pelvaro.Receiver_Classic.R.string.infoValueFalse_en));
		// Appended after the multitouch line, followed by the app version from
		// VERSION.getVersionString as the final entry.
		boolean bMtDistinct = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT);
		m_feedbackString += getEmailString(m_context, forceEnglish, R.string.deviceInfoMultiTouchDistinct, com.pelvaro.Receiver_Classic.R.string.deviceInfoMultiTouchDistinct_en) +
					      (bMtDistinct ? getEmailString(m_context, forceEnglish, R.string.infoValueTrue, com.pelvaro.Receiver_Classic.R.string.infoValueTrue_en) : getEmailString(m_context, forceEnglish, R.string.infoValueFalse, com.pelvaro.Receiver_Classic.R.string.infoValueFalse_en)) +
					      getEmailString(m_context, forceEnglish, R.string.citrixReceiverVersionPrefix, com.pelvaro.Receiver_Classic.R.string.citrixReceiverVersionPrefix_en) + VERSION.getVersionString();

		return m_feedbackString;
	}

	/**
	 * Builds the memory section: a prefix, the per-app memory class, then a requested line whose
	 * value depends only on the SDK level.
	 */
	private static String getMemoryInformationString(Context context, boolean forceEnglish)
	{
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// getMemoryClass gives the normal per-app heap limit in megabytes.
		int memoryClass = am.getMemoryClass();
		// Stays 0 below SDK 11, where it is never appended.
		int largeMemoryClass = 0;
		StringBuilder memoryString = null;
		boolean bLargeMemory = false;
		// ActivityManager.getLargeMemoryClass exists only from API 11, and the helper call sits
		// behind this check so older devices never reach it.
		if (Build.VERSION.SDK_INT >=11)
		{
			bLargeMemory = true;
			largeMemoryClass = HoneycombHelper.getLargeMemoryClass(am);
		}
		
		memoryString = new StringBuilder(getEmailString(context, forceEnglish, R.string.deviceMemoryInformationPrefix, com.pelvaro.Receiver_Classic.R.string.deviceMemoryInformationPrefix_en));
		memoryString.append(getEmailString(context, forceEnglish, R.string.deviceInfoMemoryClass, com.pelvaro.Receiver_Classic.R.string.deviceInfoMemoryClass_en)).append(memoryClass);
		memoryString.append(getEmailString(context, forceEnglish, R.string.deviceInfoLargeMemoryRequested, com.pelvaro.Receiver_Classic.R.string.deviceInfoLargeMemoryRequested_en));
		// Example: SDK 10 with memory class 32 yields the prefix, the memory class label with 32,
		// the requested label and the false text, while SDK 11 and above append true, the
		// large-class label and its value.
		if (bLargeMemory)
		{
			memoryString.append(getEmailString(context, forceEnglish, R.string.infoValueTrue, com.pelvaro.Receiver_Classic.R.string.infoValueTrue_en))
						.append(getEmailString(context, forceEnglish, R.string.deviceInfoLargeMemoryClass, com.pelvaro.Receiver_Classic.R.string.deviceInfoLargeMemoryClass_en))
						.append(largeMemoryClass);
		}
		else
		{
			memoryString.append(getEmailString(context, forceEnglish, R.string.infoValueFalse, com.pelvaro.Receiver_Classic.R.string.infoValueFalse_en));
		}

		return memoryString.toString();
	}

	/**
	 * Picks the English resource id when forceEnglish is set, else the localized one, and resolves
	 * it through the context; an id with no matching string makes getString throw
	 * Resources.NotFoundException.
	 */
	public static String getEmailString(Context context, boolean forceEnglish, int resId, int resIdEnglish)
	{
		return context.getString(forceEnglish ? resIdEnglish : resId);
	}


}
