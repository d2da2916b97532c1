/*
 * Turns MRVC capability blocks read from a virtual stream into a table keyed by cap id, and builds
 * the client's reply table from such a server request. generateCapsFromWire reads a cap list
 * header, then for each block a head followed by a body that readCapFromWire2 parses by id,
 * skipping bodies with unknown ids. generateClientCaps answers each requested cap it finds with a
 * new client cap, mostly copying the requested bits or ANDing them with what the
 * IMobileDeviceController or Android context reports; device and display info are always added.
 * The remaining helpers check telephony, camera and battery availability and decode text from the
 * stream.
 */
package com.pelvaro.client.module.vd.mobilevc;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.VDCapList;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapBatteryState;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapButtonSetTarget;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapCapture;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapDeviceDefaults;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapDeviceInfo;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapDisplayInfo;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapDynamicDisplay;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapEventFilter;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapInput;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapInputPaneSize;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapNotification;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapOrientation;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapPhoneCall;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapPickerControl;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapReceiverControls;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapScrollModes;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapSms;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapSupportedOrientations;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapTakePicture;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapViewPort;
import com.pelvaro.client.module.vd.mobilevc.caps.MRVCCapVirtualDevice;
import com.pelvaro.client.module.vd.mobilevc.screencaps.AndroidScreenCapsProvider;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.util.LogFacade;

import lombok.SneakyThrows;

import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

/**
 * 
 * utility/helper methods for MRVC
 *
 */
public class MrVcUtil
{
	private static final String TAG = "MrVcUtil";

	private MrVcUtil()
	{}

	/**
	 * Reads the cap body that follows the given head; unknown caps are skipped and yield null.
	 */
	@SneakyThrows
	static WireCap readCapFromWire2(VDCapHead capHead,
			VirtualStream virtualStream)
	{
		// Stays null for unknown cap ids, which tells the caller not to store anything for that
		// block.
		WireCap cap = null;
		// Each known id hands the stream, positioned just after the head, to the matching cap
		// class, which reads its own body. Lombok's SneakyThrows lets checked stream exceptions
		// from these reads propagate without a throws clause.
		switch (capHead.getCapId())
		{
			case 2:
			{
				cap = MRVCCapDisplayInfo.createFromStream(virtualStream);
				break;
			}
			case 1:
			{
				cap = MRVCCapInput.createFromStream(virtualStream);
				break;
			}
			case 3:
			{
				cap = MRVCCapDeviceInfo.createFromStream(virtualStream);
				break;
			}
			case 5:
			{
				cap = MRVCCapOrientation.createFromStream(virtualStream);
				break;
			}
			case 21:
			{
				cap = MRVCCapSupportedOrientations.createFromStream(virtualStream);
				break;
			}
			case 6:
			{
				cap = MRVCCapScrollModes.createFromStream(virtualStream);
				break;
			}
			case 7:
			{
				cap = MRVCCapButtonSetTarget.createFromStream(virtualStream);
				break;
			}
			case 8:
			{
				cap = MRVCCapViewPort.createFromStream(virtualStream);
				break;
			}
			case 9:
			{
				cap = MRVCCapDynamicDisplay.createFromStream(virtualStream);
				break;
			}
			case 10:
			{
				cap = MRVCCapPickerControl.createFromStream(virtualStream);
				break;
			}
			case 11:
			{
				cap = MRVCCapPhoneCall.createFromStream(virtualStream);
				break;
			}
			case 12:
			{
				cap = MRVCCapSms.createFromStream(virtualStream);
				break;
			}
			case 14:
			{
				cap = MRVCCapTakePicture.createFromStream(virtualStream);
				break;
			}
			case 15:
			{
				cap = MRVCCapNotification.createFromStream(virtualStream);
				break;
			}
			case 17:
			{
				cap = MRVCCapEventFilter.createFromStream(virtualStream);
				break;
			}
			case 18:
			{
				cap = MRVCCapVirtualDevice.createFromStream(virtualStream);
				break;
			}
			case 16:
			{
				cap = MRVCCapReceiverControls.createFromStream(virtualStream);
				break;
			}
			case 19:
			{
				cap = MRVCCapCapture.createFromStream(virtualStream);
				break;
			}
			case 20:
			{
				cap = MRVCCapDeviceDefaults.createFromStream(virtualStream);
				break;
			}
			case 24:
			{
				cap = MRVCCapBatteryState.createFromStream(virtualStream);
				break;
			}
			case 25:
			{
				cap = MRVCCapInputPaneSize.createFromStream(virtualStream);
				break;
			}
			default:
				LogFacade.logDebug(TAG,
					"readCapFromWire(): Unknown CAPID received");

				// The cap size counts the 4-byte head that was already read, so only the rest is
				// skipped; a cap size of 12 leaves 8 bytes to skip.
				int remainingBytes = capHead.getCapSize() - 4;

				// A cap size of 4 or less means the head was the whole block, so nothing is
				// skipped.
				if (remainingBytes > 0)
				{
					LogFacade
						.logDebug(TAG,
							"readCapFromWire(): skipping: " + remainingBytes + " bytes");
					// Skipping the unknown body keeps the stream aligned on the next cap head.
					virtualStream.skipBytes(remainingBytes);
				}
		}
		return cap;
	}

	public static boolean canMakePhoneCalls(Context ctx)
	{
		PackageManager packageManager = ctx.getPackageManager();
		TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);

		// A SIM that is not ready makes the answer false whatever telephony features the device
		// declares.
		if (tm.getSimState() != TelephonyManager.SIM_STATE_READY)
			return false;

		// Any one of the three telephony features is enough.
		return packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
				|| packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA)
				|| packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM);
	}

	public static boolean canSendMessage(Context ctx)
	{
		TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// Message support depends only on the SIM being ready; no package feature is checked.
		return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	public static boolean canTakePicture(Context ctx)
	{
		return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	public static Hashtable<Integer, WireCap> generateCapsFromWire(
			VirtualStream vStream) throws EOFException
	{
		Hashtable<Integer, WireCap> capsHashtable = new Hashtable<Integer, WireCap>();
		// The cap list header is read first and gives the number of cap blocks that follow.
		VDCapList vdCapList = VDCapList.createFromWire(vStream);
		for (int i = 0; i < vdCapList.getNCapBlocks(); i++)
		{
			// Stops early when fewer than 4 bytes remain, since a head cannot be read; caps
			// already parsed are still returned.
			if (vStream.available() < 4)
			{
				LogFacade
					.logDebug(TAG,
						"generateCapsFromWire(): Not enough data to read cap head");
				break;
			}
			VDCapHead vdCapHead = VDCapHead.createFromWire(vStream);
			WireCap cap = readCapFromWire2(vdCapHead, vStream);
			if (null != cap)
			{
				LogFacade.logDebug(TAG,
					"generateCapsFromWire(): " + cap.toString());
				// Keyed by cap id, so a later block with the same id replaces an earlier one.
				capsHashtable.put(vdCapHead.getCapId(), cap);
			}
		}
		return capsHashtable;
	}

	/****
	 * Generate and set client side capabilities & validate with server request
	 */
	public static Hashtable<Integer, WireCap> generateClientCaps(
			Hashtable<Integer, WireCap> serverRequestToClient,
			IMobileDeviceController mobileDeviceController, Context ctx)
	{
		Hashtable<Integer, WireCap> clientCapsHashtable = new Hashtable<Integer, WireCap>();

		// The casts rely on each id in the request table holding its matching cap class, which
		// generateCapsFromWire ensures by choosing the class from the id.
		MRVCCapInput serverRequestedCapInput = (MRVCCapInput)serverRequestToClient
				.get(1);

		if (serverRequestedCapInput != null)
		{
			MRVCCapInput myCapInput = getInputCap(serverRequestedCapInput,
					mobileDeviceController);
			clientCapsHashtable.put(1, myCapInput);
		}

		// Device info and display info are added whether or not the server asked for them; every
		// other entry needs a request under the same id.
		MRVCCapDeviceInfo myCapDeviceInfo = getDeviceInfoCap(PlatformUtils.isTablet(ctx));
		clientCapsHashtable.put(3, myCapDeviceInfo);

		MRVCCapDisplayInfo myCapDisplayInfo = getDisplayInfoCap(mobileDeviceController);
		clientCapsHashtable.put(2,
				myCapDisplayInfo);

		MRVCCapOrientation requestedCapOrientation = (MRVCCapOrientation)serverRequestToClient
				.get(5);
		if (requestedCapOrientation != null)
		{
			MRVCCapOrientation myCapOrientation = getOrientationCap(
					requestedCapOrientation, mobileDeviceController);
			clientCapsHashtable.put(5,
					myCapOrientation);
		}
		MRVCCapSupportedOrientations requestedCapSupportedOrientation = (MRVCCapSupportedOrientations)serverRequestToClient
				.get(21);
		if (requestedCapSupportedOrientation != null)
		{
			MRVCCapSupportedOrientations mycapSupportedOrientation = getSupportedOrientationsCap(
					requestedCapSupportedOrientation, mobileDeviceController);
			clientCapsHashtable.put(
					21,
					mycapSupportedOrientation);
		}

		MRVCCapScrollModes requestedCapScrollModes = (MRVCCapScrollModes)serverRequestToClient
				.get(6);
		if (requestedCapScrollModes != null)
		{
			MRVCCapScrollModes mySetCapScrollModes = getScrollModeCap(
					requestedCapScrollModes, mobileDeviceController);
			clientCapsHashtable.put(6,
					mySetCapScrollModes);
		}

		MRVCCapButtonSetTarget requestedCapButtonSetTarget = (MRVCCapButtonSetTarget)serverRequestToClient
				.get(7);
		if (requestedCapButtonSetTarget != null)
		{
			MRVCCapButtonSetTarget myCapButtonSetTarget = getButtonTargetCap(
					requestedCapButtonSetTarget, mobileDeviceController);
			clientCapsHashtable.put(7,
					myCapButtonSetTarget);
		}

		MRVCCapViewPort requestedCapViewPort = (MRVCCapViewPort)serverRequestToClient
				.get(8);
		if (requestedCapViewPort != null)
		{
			MRVCCapViewPort myCapViewPort = getViewportCap(requestedCapViewPort);
			clientCapsHashtable.put(8, myCapViewPort);
		}

		MRVCCapDynamicDisplay requestedCapDynamicDisplay = (MRVCCapDynamicDisplay)serverRequestToClient
				.get(9);
		if (requestedCapDynamicDisplay != null)
		{
			MRVCCapDynamicDisplay myCapDynamicDisplay = getDynamicDisplayCap(requestedCapDynamicDisplay);
			clientCapsHashtable.put(9,
					myCapDynamicDisplay);
		}

		MRVCCapPickerControl requestedCapPickerControl = (MRVCCapPickerControl)serverRequestToClient
				.get(10);
		if (null != requestedCapPickerControl)
		{
			MRVCCapPickerControl myCapPickerControl = getPickerControlCap(requestedCapPickerControl);
			clientCapsHashtable.put(10,
					myCapPickerControl);
		}

		MRVCCapPhoneCall requestedCapPhoneCall = (MRVCCapPhoneCall)serverRequestToClient
				.get(11);
		// Phone call, message and picture caps also need the device check to pass; otherwise the
		// request is left out of the reply.
		if (null != requestedCapPhoneCall && canMakePhoneCalls(ctx))
		{
			MRVCCapPhoneCall myCapPhoneCall = getPhoneCallCap(requestedCapPhoneCall);
			clientCapsHashtable.put(11, myCapPhoneCall);
		}

		MRVCCapSms requestedSmsCap = (MRVCCapSms)serverRequestToClient
				.get(12);
		if (null != requestedSmsCap && canSendMessage(ctx))
		{
			clientCapsHashtable.put(12,
					getSmsCap(requestedSmsCap));
		}

		MRVCCapTakePicture requestedCapTakePicture = (MRVCCapTakePicture)serverRequestToClient
				.get(14);
		if (null != requestedCapTakePicture && canTakePicture(ctx))
		{
			MRVCCapTakePicture myCapTakePicture = getTakePictureCap(requestedCapTakePicture);
			clientCapsHashtable.put(14,
					myCapTakePicture);
		}

		MRVCCapNotification requestedCapNotification = (MRVCCapNotification)serverRequestToClient
				.get(15);
		if (null != requestedCapNotification)
		{
			MRVCCapNotification myCapNotification = getNotificationCap(requestedCapNotification);
			clientCapsHashtable.put(15,
					myCapNotification);
		}

		MRVCCapEventFilter requestedCapEventFilter = (MRVCCapEventFilter)serverRequestToClient
				.get(17);
		if (null != requestedCapEventFilter)
		{
			MRVCCapEventFilter myCapEventFilter = getEventFilterCap(requestedCapEventFilter);
			clientCapsHashtable.put(17,
					myCapEventFilter);
		}

		MRVCCapVirtualDevice requestedCapVirtualDevice = (MRVCCapVirtualDevice)serverRequestToClient
				.get(18);
		if (null != requestedCapVirtualDevice)
		{
			MRVCCapVirtualDevice myCapVirtualDevice = getVirtualDeviceCap(requestedCapVirtualDevice);
			clientCapsHashtable.put(18,
					myCapVirtualDevice);
		}

		MRVCCapCapture requestedCapCapture = (MRVCCapCapture)serverRequestToClient
				.get(19);
		if (null != requestedCapCapture)
		{
			MRVCCapCapture myCapCapture = getCaptureCap(requestedCapCapture);
			clientCapsHashtable.put(19, myCapCapture);
		}

		MRVCCapDeviceDefaults requestedCapDeviceDefaults = (MRVCCapDeviceDefaults)serverRequestToClient
				.get(20);
		if (null != requestedCapDeviceDefaults)
		{
			MRVCCapDeviceDefaults myCapDeviceDefaults = getDeviceDefaultsCap(
					requestedCapDeviceDefaults, mobileDeviceController);
			clientCapsHashtable.put(20,
					myCapDeviceDefaults);
		}

		MRVCCapBatteryState requestedCapBatteryState = (MRVCCapBatteryState)serverRequestToClient
				.get(24);
		// The battery cap is offered only when the sticky battery intent reports a battery as
		// present.
		if (null != requestedCapBatteryState && isBatteryPresent(ctx))
		{
			MRVCCapBatteryState myBatteryState = getBatteryStatusCap(
					requestedCapBatteryState, mobileDeviceController);
			clientCapsHashtable.put(24,
					myBatteryState);
		}

		MRVCCapInputPaneSize requestedCapInputPaneSize = (MRVCCapInputPaneSize)serverRequestToClient
				.get(25);
		if (null != requestedCapInputPaneSize)
		{
			clientCapsHashtable.put(
					25,
					getInputPaneSizeCap(requestedCapInputPaneSize,
								mobileDeviceController));
		}

		// Holds ids 2 and 3 plus only those requested ids that passed their checks.
		return clientCapsHashtable;
	}

	private static MRVCCapBatteryState getBatteryStatusCap(
			MRVCCapBatteryState requestedCapBatteryState,
			IMobileDeviceController mobileDeviceController)
	{
		MRVCCapBatteryState batteryState = new MRVCCapBatteryState();
		return batteryState;
	}

	private static MRVCCapButtonSetTarget getButtonTargetCap(
			MRVCCapButtonSetTarget requestedCapButtonSetTarget,
			IMobileDeviceController mobileDeviceController)
	{
		MRVCCapButtonSetTarget buttonSetTarget = new MRVCCapButtonSetTarget();
		// Only buttons both requested by the server and remappable on this device are kept; a
		// requested mask of 0b1011 with a supported mask of 0b0110 gives 0b0010.
		int suppertedInputRemapButtonMask = mobileDeviceController
				.getSupportedInputRemapMask();
		buttonSetTarget.setButtonMask(requestedCapButtonSetTarget
				.getButtonMask() & suppertedInputRemapButtonMask);
		return buttonSetTarget;
	}

	private static MRVCCapCapture getCaptureCap(
			MRVCCapCapture requestedCapCapture)
	{
		MRVCCapCapture myCapCapture = new MRVCCapCapture();

		// Keeps only the low three capture bits; a requested 0x0F becomes 0x07.
		myCapCapture.setCaptureFlags(requestedCapCapture.getCaptureFlags()
				& 7);

		// Audio flags and audio/video encodings are always reported as none
		int audioFlags = requestedCapCapture.getAudioFlags() & 0;
		myCapCapture.setAudioFlags(audioFlags);

		int audioEncoding = requestedCapCapture.getAudioEncoding() & 0;
		myCapCapture.setAudioEncoding(audioEncoding);

		// 0x1b keeps bits 0, 1, 3 and 4; a requested 0x1F becomes 0x1B.
		int pictureFlags = requestedCapCapture.getPictureFlags()
				& 0x1b;
		myCapCapture.setPictureFlags(pictureFlags);
		// Only bit 0 of the requested picture encoding survives.
		myCapCapture.setPictureEncoding(requestedCapCapture
				.getPictureEncoding() & 1);

		// Mask 9 keeps bits 0 and 3 of the requested video flags; a requested 0x0F becomes 0x09.
		int videoFlags = requestedCapCapture.getVideoFlags()
				& 9;
		myCapCapture.setVideoFlags(videoFlags);

		int videoEncoding = requestedCapCapture.getVideoEncoding() & 0;
		myCapCapture.setVideoEncoding(videoEncoding);

		return myCapCapture;
	}

	private static MRVCCapDeviceDefaults getDeviceDefaultsCap(
			MRVCCapDeviceDefaults requestedCapDeviceDefaults,
			IMobileDeviceController mobileDeviceController)
	{

		MRVCCapDeviceDefaults myCapDeviceDefaults = new MRVCCapDeviceDefaults();
		// Defaults come entirely from the device controller, not from the requested cap.
		myCapDeviceDefaults.setDeviceDefaults(mobileDeviceController
				.getDeviceDefaults());
		return myCapDeviceDefaults;
	}

	private static MRVCCapDeviceInfo getDeviceInfoCap(boolean isTablet)
	{
		MRVCCapDeviceInfo cap = new MRVCCapDeviceInfo();
		// The version parts are preset to 0 so that a failed parse below leaves them at 0.
		cap.setM_deviceOS(1);

		cap.setM_deviceOSVersionHigh(0);
		cap.setM_deviceOSVersionLow(0);
		cap.setM_deviceOSVersionMinor(0);
		try
		{
			String version = Build.VERSION.RELEASE;

			// Parts are set in order, so a parse failure keeps whatever was already set: a release
			// of "12.1" gives 12, 1 and minor 0, because reading a third part throws and is
			// caught, and "11" gives 11, 0, 0.
			String[] verStr = version.split("\\.");
			cap.setM_deviceOSVersionHigh(Integer.parseInt(verStr[0]));
			cap.setM_deviceOSVersionLow(Integer.parseInt(verStr[1]));
			cap.setM_deviceOSVersionMinor(Integer.parseInt(verStr[2]));
		}
		catch (Exception e)
		{}

		cap.setM_deviceOSVersionBuildNo(0);

		try
		{
			// A non-numeric incremental build string throws on parse and leaves the build number
			// at 0.
			cap.setM_deviceOSVersionBuildNo(Integer.parseInt(Build.VERSION.INCREMENTAL));
		}
		catch (Exception e)
		{}

		// Device type is 2 on a tablet and 1 otherwise.
		if (isTablet)
			cap.setM_deviceType(2);
		else
			cap.setM_deviceType(1);

		return cap;
	}

	private static MRVCCapDisplayInfo getDisplayInfoCap(
			IMobileDeviceController mobileDeviceController)
	{
		MrVcDisplayInfo mrvcDisplayInfo = mobileDeviceController.getDisplayInfo();
		// The controller supplies the raw display info and AndroidScreenCapsProvider converts it
		// into the cap.
		return new AndroidScreenCapsProvider().getDisplayInfoCap(mrvcDisplayInfo);
	}

	private static MRVCCapDynamicDisplay getDynamicDisplayCap(
			MRVCCapDynamicDisplay requestedCapDynamicDisplay)
	{
		return new MRVCCapDynamicDisplay();

	}

	private static MRVCCapEventFilter getEventFilterCap(
			MRVCCapEventFilter requestedCapEventFilter)
	{
		MRVCCapEventFilter cap = new MRVCCapEventFilter();
		// Event filter flags are fixed at 1 and do not depend on the request.
		cap.setEventFilterFlags(1);
		return cap;
	}

    private static MRVCCapInput getInputCap(MRVCCapInput requestedCapInput,
			IMobileDeviceController mobileDeviceController)
	{
		DeviceInputInformation deviceInputInformation = mobileDeviceController.getDeviceInputInformation();

		int inputTypesSupport=0;
		// Keyboard type bits 0 and 1 are always offered before any device check.
		int kbdTypesSupport=3;
		int kbdFeaturesSupport=0;

		// Device input bit 2 maps to input type bit 2, bit 4 maps to type bit 1 and bit 1 maps to
		// type bit 4. For example, with device bits 4 and 16 set, the input types become 1 and the
		// keyboard types 3 | 4 = 7, and a server request of 5 for keyboard types leaves 5.
		if(deviceInputInformation.isSet(2))
		{
			inputTypesSupport |= 2;
		}

		// Keyboard features and extra keyboard types are only offered with input flag 4
		if(deviceInputInformation.isSet(4))
		{
			inputTypesSupport |= 1;
			if(deviceInputInformation.isSet(8))
			{
				kbdFeaturesSupport |= 1;
			}
			if(deviceInputInformation.isSet(16))
			{
				kbdTypesSupport |= 4;
			}
			if(deviceInputInformation.isSet(64))
			{
				kbdTypesSupport |= 8;
			}
		}

		// Every client value is then ANDed with the server's request, so nothing is offered that
		// the server did not ask for.
		if(deviceInputInformation.isSet(1))
		{
			inputTypesSupport |= 4;
		}

		MRVCCapInput myCapInput = new MRVCCapInput();

		//set input types supported by client
		myCapInput.setmDeviceInputTypes(inputTypesSupport & requestedCapInput.getmDeviceInputTypes());
		//set keyboard types supported by client
		myCapInput.setmKbdTypesSupport(kbdTypesSupport & requestedCapInput.getmKbdTypesSupport());
		//set keyboard features supported by client
		myCapInput.setmKbdFeatureSupport(kbdFeaturesSupport & requestedCapInput.getmKbdFeatureSupport());
		//set return key type supported by the client
		myCapInput.setmReturnKeyTypesSupport(requestedCapInput.getmReturnKeyTypesSupport() & 1);

		return myCapInput;
	}
	private static MRVCCapInputPaneSize getInputPaneSizeCap(MRVCCapInputPaneSize requestedCapInputPaneSize, IMobileDeviceController mobileDeviceController)
	{
		MRVCCapInputPaneSize inputPaneSize = new MRVCCapInputPaneSize();
		return inputPaneSize;
	}

	private static MRVCCapNotification getNotificationCap(
			MRVCCapNotification requestedCapNotification)
	{
		MRVCCapNotification cap = new MRVCCapNotification();
		// Notification flags are fixed at 15, the low four bits, whatever the server requested.
		cap.setNotificationFlags(15);
		return cap;
	}

	private static MRVCCapOrientation getOrientationCap(
			MRVCCapOrientation requestedCapOrientation,
			IMobileDeviceController mobileDeviceController)
	{
		MRVCCapOrientation myCapOrientation = new MRVCCapOrientation();
		// Only orientation features that are both requested and in the controller's orientation
		// mask are kept.
		myCapOrientation.setOrientationFeatures(requestedCapOrientation
				.getOrientationFeatures()
				& mobileDeviceController.getOrientationMask());
		return myCapOrientation;
	}

	private static MRVCCapPhoneCall getPhoneCallCap(
			MRVCCapPhoneCall requestedCapPhoneCall)
	{
		MRVCCapPhoneCall myCapPhoneCall = new MRVCCapPhoneCall();
		return myCapPhoneCall;
	}

	private static MRVCCapPickerControl getPickerControlCap(
			MRVCCapPickerControl requestedCapPickerControl)
	{
		MRVCCapPickerControl myCapPickerControl = new MRVCCapPickerControl();
		// Picker support flags are echoed back from the request unchanged.
		myCapPickerControl
				.setM_picketSupportFlags(requestedCapPickerControl
						.getM_picketSupportFlags());
		return myCapPickerControl;
	}

	private static MRVCCapScrollModes getScrollModeCap(
			MRVCCapScrollModes requestedCapScrollModes,
			IMobileDeviceController mobileDeviceController)
	{
		MRVCCapScrollModes mySetCapScrollModes = new MRVCCapScrollModes();
		int suppertedScrollModes = mobileDeviceController.getSupportedScrollModes();
		// Scroll modes are the overlap of requested and supported modes, while the default mode is
		// taken from the controller as is and is not checked against that overlap.
		mySetCapScrollModes.setM_scrollModes(requestedCapScrollModes
				.getM_scrollModes() & suppertedScrollModes);
		mySetCapScrollModes
				.setM_defaultScrollMode(mobileDeviceController.getDefaultScrollMode());
		return mySetCapScrollModes;
	}

	private static MRVCCapSms getSmsCap(MRVCCapSms requestedCapSms)
	{
		MRVCCapSms myCmrvcCapSms = new MRVCCapSms();
		return myCmrvcCapSms;
	}

	private static MRVCCapSupportedOrientations getSupportedOrientationsCap(
			MRVCCapSupportedOrientations requestedCapSupportedOrientations,
			IMobileDeviceController mobileDeviceController)
	{

		MRVCCapSupportedOrientations myCapOrientationsCap = new MRVCCapSupportedOrientations();
		// Supported orientations are the overlap of the requested features and the controller's
		// mask.
		myCapOrientationsCap
				.setSupportedOrientationsFeatures(requestedCapSupportedOrientations
						.getSupportedOrientationsFeatures()
						& mobileDeviceController.getSupportedOrientationsMask());
		return myCapOrientationsCap;
	}

	private static MRVCCapTakePicture getTakePictureCap(
			MRVCCapTakePicture requestedCapTakePicture)
	{
		MRVCCapTakePicture myCapTakePicture = new MRVCCapTakePicture();
		// The image mask is fixed at 1, whatever the server requested.
		myCapTakePicture.setM_imageMask(1);
		return myCapTakePicture;
	}

	private static MRVCCapViewPort getViewportCap(
			MRVCCapViewPort requestedCapViewPort)
	{
		MRVCCapViewPort myCapviewPort = new MRVCCapViewPort();
		// Viewport feature flags are echoed back from the request unchanged.
		myCapviewPort.setM_viewportFeatureFlags(requestedCapViewPort
				.getM_viewportFeatureFlags());
		return myCapviewPort;
	}

	private static MRVCCapVirtualDevice getVirtualDeviceCap(
			MRVCCapVirtualDevice requestedCapVirtualDevice)
	{
		MRVCCapVirtualDevice myCapVirtualDevice = new MRVCCapVirtualDevice();
		// Virtual device flags are echoed back from the request unchanged.
		myCapVirtualDevice.setM_vdoFlags(requestedCapVirtualDevice
				.getM_vdoFlags());
		return myCapVirtualDevice;
	}

	public static boolean isBatteryPresent(Context ctx)
	{
		boolean batteryPresent = false;
		// A null receiver only returns the current sticky battery intent
		Intent batteryStatus = ctx.registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// With no sticky battery intent available, the result stays false.
		if (batteryStatus != null)
		{
			// A missing EXTRA_PRESENT extra also counts as no battery.
			batteryPresent = batteryStatus.getBooleanExtra(
					BatteryManager.EXTRA_PRESENT, false);
		}
		return batteryPresent;
	}

	public static String readUtf8(VirtualStream stream, int count) throws IOException {
		// With a charset name available, count is a byte count: exactly count bytes are read and
		// decoded with that charset.
		final String charsetName = PlatformUtils.getCharsetName("UTF8");
		if (charsetName != null) {
			final byte[] dst = new byte[count];
			stream.readBytes(dst, 0, count);
			return new String(dst, charsetName);
		} else {
			// Without the charset, read the text as 2-byte characters
			final char[] dst = new char[count / 2];
			// Each iteration consumes two bytes as one character, so a count of 6 reads three
			// 2-byte values and yields a three-character string.
			for (int i = 0; i < count; i += 2) {
				dst[i/2] = (char)stream.readUInt2();
			}
			return new String(dst);
		}
	}
}
