/*
 * Answers a host query about one boolean device property. The constructor stores the property id
 * and evaluates it right away against Android package features, telephony state, sensors, external
 * storage and configuration. send then writes a 14-byte reply holding the error code, the property
 * id and a 0/1 result. An unknown id sets error code 1 with result 0. Because evaluation happens
 * only in the constructor, send reports the device state from construction time.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcUtil;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCCmdDeviceBoolGetResponse
{
	/**
	 * Command header plus the four 2-byte fields written by send.
	 */
	private final int COMMAND_SIZE = 14;
	int boolResult; //1-true, 0-false
	private int m_errorCode;
	private VirtualStream m_vStream;
	private int m_transactionId;
	private Context m_context;
	private int m_devicePropertyId;

	public MRVCCmdDeviceBoolGetResponse(VirtualStream vStream, int transactionId, Context context, int devicePropertyId)
	{
		m_vStream = vStream;
		m_transactionId = transactionId;
		m_context = context;
		m_devicePropertyId = devicePropertyId;
		initialise();
	}

	/**
	 * Needs a magnetic field sensor plus a gravity sensor or an accelerometer. For example, an
	 * accelerometer without a magnetometer gives false.
	 */
	private boolean hasOrientationSensor()
	{	
		SensorManager sensorManager = (SensorManager)m_context.getSystemService(Context.SENSOR_SERVICE);
		boolean hasGravity = sensorManager.getSensorList(Sensor.TYPE_GRAVITY).size() > 0;
		boolean hasAccelerometer = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0;
		boolean hasMagneticField = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size() > 0;
		return (hasGravity || hasAccelerometer) && hasMagneticField;
	}
	
	private void initialise()
	{
		this.m_errorCode = 0; 
		boolean retValue = false;
		this.boolResult = 0; //1-true, 0-false
		PackageManager packageManager = m_context.getPackageManager();
		// The SIM state is read once for every property id, including those that never use it.
		TelephonyManager mTelephonyMgr = (TelephonyManager)m_context.getSystemService(Context.TELEPHONY_SERVICE);
		boolean simPresent = false;
		if(mTelephonyMgr.getSimState() == TelephonyManager.SIM_STATE_READY)
		{
			simPresent = true;
		}
		
		switch(this.m_devicePropertyId)
		{
		case 0x1001:
		{
			int nwkType = mTelephonyMgr.getNetworkType();
			// Counts any network type above NETWORK_TYPE_EDGE and below NETWORK_TYPE_LTE, and only
			// with a ready SIM. LTE itself is reported only by 0x1002.
			retValue = (simPresent && nwkType > TelephonyManager.NETWORK_TYPE_EDGE && nwkType < TelephonyManager.NETWORK_TYPE_LTE)?true:false;
			break;
		}
		case 0x1002:
			retValue = (simPresent && mTelephonyMgr.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE)?true:false;
			break;
		case 0x1003:
			retValue = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
			break;
		case 0x1004:
		case 0x100B:
		case 0x100C:
		case 0x1010:
		case 0x1014:
			// known properties that are always reported as false
			break;
		case 0x1005:
			retValue = MrVcUtil.isBatteryPresent(m_context);
			break;
		case 0x1006:
			retValue = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
			break;
		case 0x1007:
		case 0x1008:
			retValue = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
			break;
		case 0x1009:
			retValue = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
			break;
		case 0x100A:
			retValue = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
			break;
		case 0x100E:
			retValue = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
			break;
		case 0x100F:
			retValue = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
			break;
		case 0x1011:
		{
			// external storage present
			String externalStorageState = Environment.getExternalStorageState();
			// Storage being checked or shared also counts as present; unmounted or removed states
			// leave the result false.
			if(externalStorageState.equals(Environment.MEDIA_CHECKING) ||
					externalStorageState.equals(Environment.MEDIA_MOUNTED) ||  
					externalStorageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY) || 
					externalStorageState.equals(Environment.MEDIA_SHARED)
					) 
			{
				retValue = true;
			}
			break;
		}
		case 0x1012:
			retValue = packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
			break;
		case 0x1013:
		case 0x1019:
		case 0x101A:
			// All three ids answer with whether the SIM state is READY.
			retValue = simPresent;
			break;
		case 0x1015:
			retValue = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
			break;
		case 0x1016:
			retValue = hasOrientationSensor();
			break;
		case 0x1017:
		{
			Configuration config = m_context.getResources().getConfiguration();
			// True only when the configuration reports no navigation hardware, the opposite case
			// to 0x101C below.
			retValue = (config.navigation == Configuration.NAVIGATION_NONAV);
			break;
		}
		case 0x1018:
			retValue = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT);
			break;
		case 0x101B:
			retValue = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
			break;
		case 0x101C:
		{
			Configuration config = m_context.getResources().getConfiguration();
			retValue = (config.navigation == Configuration.NAVIGATION_TRACKBALL);
			break;
		}
		case 0x101D:
			retValue = packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI);
			break;
		case 0x101E:
			// Bitwise OR runs all three feature checks, and the result is true if any one of them
			// holds.
			retValue = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
					| packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA)
					| packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM);
			break;
		default:
			// Unrecognised id: the reply carries error code 1 and, since retValue stays false, a
			// result of 0.
			this.m_errorCode = 1;
		}
		if(retValue)
			this.boolResult = 1;
		else
			this.boolResult = 0;
	}

	public void send()
	{
		byte[] buf = new byte[COMMAND_SIZE];
		int pos = 0;
		pos = VdCommandHeader.serialize(buf, pos, COMMAND_SIZE, 73, m_transactionId);
		pos = ArrayWriter.writeInt2(buf, pos, m_errorCode);
		pos = ArrayWriter.writeInt2(buf, pos, 4);
		pos = ArrayWriter.writeInt2(buf, pos, this.m_devicePropertyId);
		pos = ArrayWriter.writeInt2(buf, pos, boolResult);
		if(m_vStream != null)
		{
			m_vStream.writeBytes(buf, 0, COMMAND_SIZE);
		}
	}
}
