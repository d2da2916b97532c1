/*
 * Shows the location and sensor dialogs that the SENS virtual channel asks for, and reports the
 * user's answer to the channel as two bitmasks through callbackSink. The location mask is 3 when a
 * network or GPS provider is present; the sensor mask uses 8 for the light sensor and 0x40 for
 * orientation. The channel talks to this class through the host returned by getHost and must hand
 * over its sink with setSensVirtualChannelCallbackSink. setSessionManager must be called before
 * any dialog is queued. The network, GPS and non-CST host calls are posted to handler, and Android
 * location permission results return through LocationPermissionHelper into onPermissionsChanged.
 */
package app.receiver;

import app.resources.ResourceIds;

import settings.Defaults;

import app.ui2.AlertDialogWrapper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Handler;

import com.pelvaro.client.module.vd.sens.ISensVirtualChannelCallbackSink;
import com.pelvaro.client.module.vd.sens.ISensVirtualChannelHost;
import com.pelvaro.client.module.vd.sens.LocationPermissionHelper;
import com.pelvaro.hdx.client.ActivityHolder;
import com.pelvaro.hdx.client.AndroidPermissionHelper;
import com.pelvaro.hdx.client.session.IcaSessionManager;
import com.pelvaro.hdx.client.session.SessionSettings;
import com.pelvaro.hdx.client.util.ActivityForResultInterface;

import java.util.List;

/**
 * Shows the location and sensor permission dialogs for the SENS virtual channel.
 */
public class PermissionDialogController {
	private final Context context;
	private final Handler handler;
	private final String appName;
	private ISensVirtualChannelCallbackSink callbackSink;
	private ISensVirtualChannelHost host;
	/**
	 * Created only when the channel asks for location; onPermissionsChanged and
	 * onStoreAccessChanged use it when the feature flag is on.
	 */
	LocationPermissionHelper permissionHelper;
	/**
	 * Bits granted so far. Dialog listeners read these fields at click time, so a later reset or
	 * update changes what a still-open dialog reports.
	 */
	private int locationGrants;
	private int sensorGrants;
	/**
	 * Bitmasks requested by the channel; alertUserForRequiredPermissions stores them and
	 * onCheckLocationAndSensors reads them.
	 */
	private int requiredLocation;
	private int requiredSensors;
	/**
	 * When true, the extra location hint text is left out of the combined dialog message.
	 */
	private boolean suppressExtraHint;
	/**
	 * Must be set through setSessionManager before any dialog is enqueued, because every enqueue
	 * goes through it.
	 */
	private IcaSessionManager sessionManager = null;
	
	public PermissionDialogController(Context context, Handler handler, boolean suppressExtraHint, String appName) {
		this.context = context;
		this.handler = handler;
		this.suppressExtraHint = suppressExtraHint;
		this.appName=appName;
		// The host is created here, so getHost returns a usable object straight after
		// construction.
		initHost();
	}
	
	private void onLocationPermissionResult(int permissionResult) {
		// Results arriving from the helper do not update CST access, because updateCst is false
		// here.
		onPermissionsChanged(permissionResult, false);
	}
	private void onPermissionDialogOk(DialogInterface dialogInterface) {
		// Used when the sensor dialog is cancelled: location grants are kept, and sensor grants
		// are reported as 0.
		this.callbackSink.onUserPermissions(this.locationGrants, 0);
	}
	private void showSensorPermissionDialog() {
		SensorManager sensorManager = this.getSensorManager();
		List<Sensor> supportedSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
		String message = this.getResourceText(ResourceIds.sensorPermissionMessage).toString();
		// Matching sensors are ORed into the current sensorGrants without clearing it first. With
		// requiredSensors 0x48 on a device that has both sensors, sensorGrants becomes 0x48 and
		// both names are appended.
		for(Sensor supportedSensor : supportedSensors) {
			if ((supportedSensor.getType() == Sensor.TYPE_LIGHT) && ((this.requiredSensors & 8) == 8)) {
				this.sensorGrants |= 8;
				message = message +" "+ getResourceText(ResourceIds.lightSensorName);	
			}
			else {	
				if ((supportedSensor.getType() == Sensor.TYPE_ORIENTATION) && ((this.requiredSensors & 0x40) == 0x40)) {
					this.sensorGrants |= 0x40;
					message = message + " " + getResourceText(ResourceIds.orientationSensorName);
				}
			}
		}
		// No dialog is shown when none of the required sensors exists on the device, and nothing
		// is reported to callbackSink in that case.
		if (this.sensorGrants != 0) {
			AlertDialogWrapper permissionAlert = new AlertDialogWrapper();
			permissionAlert.setTitleResId(ResourceIds.permissionDialogTitle);
			permissionAlert.setMessageResId(android.R.drawable.ic_dialog_alert);	
			permissionAlert.setMessage(message);
			permissionAlert.setButton(DialogInterface.BUTTON_POSITIVE, ResourceIds.permissionPositiveButton, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// A positive answer reports the current location bits together with the
					// sensors found above.
					callbackSink.onUserPermissions(locationGrants, sensorGrants);
				}
			});
			permissionAlert.setButton(DialogInterface.BUTTON_NEGATIVE, ResourceIds.permissionNegativeButton, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					callbackSink.onUserPermissions(locationGrants, 0);
				}
			});
			permissionAlert.setOnCancelListener((dialog) -> {
				this.onPermissionDialogOk(dialog);
			});
			sessionManager.getWindowManager().getDialogManager().enqueueDialogRequest(permissionAlert);
		}
	}
	private void showLocationErrorDialog(int resid) {
		AlertDialogWrapper permissionAlert = new AlertDialogWrapper();
		Activity activity = ActivityHolder.getInstance().getActivity();
		Context appContext = activity.getApplicationContext();
		// The message resource is a format string that takes the app name as its argument. The
		// application context comes from the activity in ActivityHolder, not from the stored
		// context.
		String alertText = String.format(appContext.getString(resid), this.appName);
		permissionAlert.setMessage(alertText);
		permissionAlert.setButton(DialogInterface.BUTTON_POSITIVE, Defaults.okButtonLabel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				try {
					Intent locationSettings = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					// Opens the system location settings with request code 2000 in the session
					// window. If that launch throws, location is reported as not granted while
					// sensor grants are kept.
					ActivityForResultInterface.launchForResult(locationSettings, 2000, sessionManager.getWindowContextInstance());
				} catch(Exception e) {
					callbackSink.onUserPermissions(0, sensorGrants);	
				}
			}
		});
		sessionManager.getWindowManager().getDialogManager().enqueueDialogRequest(permissionAlert);
	}
	private void initHost() {
		this.host = new ISensVirtualChannelHost() {

			private void onNetworkDisabled() {
				PermissionDialogController.this.showLocationErrorDialog(ResourceIds.networkDisabledMessage);
			}
			private void onGpsDisabled() {
				PermissionDialogController.this.showLocationErrorDialog(ResourceIds.gpsDisabledMessage);
			}

			// Recomputes both grant masks from zero, then builds a single combined message.
			// getProviders(false) also lists disabled providers, so a disabled GPS still counts
			// here, and the enabled check is left to the positive button.
			private void onCheckLocationAndSensors() {
				LocationManager locationManager = PermissionDialogController.this.getLocationManager();
				String message = String.format(PermissionDialogController.this.getResourceText(ResourceIds.locationAndSensorMessage).toString(), appName);
				locationGrants = 0;
				sensorGrants = 0;
				List<String> locationProviders;
				if (requiredLocation != 0) {
					locationProviders = locationManager.getProviders(false);
					// The loop stops at the first network or GPS provider, so the location name is
					// appended once and both location bits (3) are set together.
					for(String provider : locationProviders) {
						if (((provider.equals(LocationManager.NETWORK_PROVIDER)) || (provider.equals(LocationManager.GPS_PROVIDER)))) {
							locationGrants |= 3;
							message = message +" "+ getResourceText(ResourceIds.locationName);
							if (!suppressExtraHint) {
								message = message + getResourceText(ResourceIds.locationHint);
							}
							break;
						}
					}
				}
				if (requiredSensors != 0) {

					SensorManager sensorManager = PermissionDialogController.this.getSensorManager();
					List<Sensor> supportedSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
					for(Sensor supportedSensor : supportedSensors) {
						if ((supportedSensor.getType() == Sensor.TYPE_LIGHT) && ((requiredSensors & 8) == 8)) {
							sensorGrants |= 8;
							message = message +" "+ getResourceText(ResourceIds.lightSensorName);
						}
						else {
							if ((supportedSensor.getType() == Sensor.TYPE_ORIENTATION) && ((requiredSensors & 0x40) == 0x40)) {
								sensorGrants |= 0x40;
								message = message + " " + getResourceText(ResourceIds.orientationSensorName);
							}
						}
					}
				}
				// Nothing is shown or reported when no required location provider or sensor is
				// present.
				if ((locationGrants != 0) || (sensorGrants != 0)) {
					AlertDialogWrapper permissionAlert = new AlertDialogWrapper();
					permissionAlert.setTitleResId(ResourceIds.permissionDialogTitle);
					permissionAlert.setMessageResId(android.R.drawable.ic_dialog_alert);	
					permissionAlert.setMessage(message);
					permissionAlert.setButton(DialogInterface.BUTTON_POSITIVE, ResourceIds.permissionPositiveButton, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// If location was offered but both providers are off, the settings
							// prompt is shown instead, and nothing is reported from this click.
							if ((locationGrants != 0) && (!PermissionDialogController.this.isLocationEnabled(locationManager))) {
								PermissionDialogController.this.showLocationErrorDialog(ResourceIds.locationDisabledMessage);
							}
							else {
								callbackSink.onUserPermissions(locationGrants, sensorGrants);
							}
						}
					});
					permissionAlert.setButton(DialogInterface.BUTTON_NEGATIVE, ResourceIds.permissionNegativeButton, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Declining reports no location and no sensor access, and cancelling
							// below does the same.
							callbackSink.onUserPermissions(0, 0);
						}
					});
					permissionAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialogInterface) {
							callbackSink.onUserPermissions(0, 0);
						}
					});
					sessionManager.getWindowManager().getDialogManager().enqueueDialogRequest(permissionAlert);
				}
			}
			@Override
			public void alertUserForRequiredPermissions(
					int requiredLocation, int requiredSensorAvailability,
					SessionSettings session, Context context) {
				// Stored for onCheckLocationAndSensors, which runs later through nonCSTFlow.
				PermissionDialogController.this.requiredLocation = requiredLocation;
				PermissionDialogController.this.requiredSensors = requiredSensorAvailability;
				if (requiredLocation != 0) {
					// The location path goes through the helper, whose results come back to
					// onLocationPermissionResult. The sensor dialog below is built directly on the
					// calling thread.
					PermissionDialogController.this.permissionHelper = PermissionDialogController.this.createPermissionHelper(context, session);
					PermissionDialogController.this.permissionHelper.configureVDWithAccessValue();
				}

				if (requiredSensorAvailability != 0) {
					PermissionDialogController.this.showSensorPermissionDialog();
				}
			}
			@Override
			public void alertUserToEnableNetworks() {
				// Posted to handler so the dialog is built on that handler's thread rather than
				// the caller's; the GPS and nonCSTFlow calls work the same way.
				Handler mainHandler = handler;
				Runnable myRunnable = new Runnable() {
					public void run() {
						onNetworkDisabled();
					}
				};
				mainHandler.post(myRunnable);
			}
			@Override
			public void alertUserToEnableGpsSettings() {
				Handler mainHandler = handler;
				Runnable myRunnable = new Runnable() {
					public void run() {
						onGpsDisabled();	
					}
				};
				mainHandler.post(myRunnable);
			}
			@Override
			public void setSensVirtualChannelCallbackSink(
					ISensVirtualChannelCallbackSink sensVirtualChannelCallbackSink) {
				// Must be called before any report, because every dialog listener and permission
				// callback calls callbackSink.
				callbackSink = sensVirtualChannelCallbackSink;
			}
			@Override
			public void nonCSTFlow() {
				Handler mainHandler = handler;
				Runnable myRunnable = new Runnable() {
					public void run() {
						onCheckLocationAndSensors();
					}
				};
				mainHandler.post(myRunnable);
			}
		};
	}
	public ISensVirtualChannelHost getHost() {
		return this.host;
	}
	
	/**
	 * Handles a location permission result and reports the granted access to the virtual channel.
	 */
	public void onPermissionsChanged(int permissionResult, boolean updateCst) {
		// Only a result of 1 counts as granted.
		boolean authorised = permissionResult == 1;		
		// With the feature flag on, grants are reported directly, and the helper's CST access is
		// updated when updateCst is true. With the flag off, the combined check is run again
		// instead.
		if(LocationPermissionHelper.isFeatureFlagEnabled(context)) {
			
			if(authorised) {
				locationGrants |= 3;
				callbackSink.onUserPermissions(locationGrants, sensorGrants);
				if(updateCst)
					permissionHelper.updateCSTAccessBasedOnAndroidPermission(permissionResult);
			}
			else
			{
				//call configureVDWithBgAccessValue() if the android location permission is still held.
				if(updateCst && AndroidPermissionHelper.hasLocationPermission(ActivityHolder.getInstance().getActivity())) {
					// When a denial arrives while the Android permission is still held and
					// updateCst is true, background access is configured and nothing is reported
					// to callbackSink.
					permissionHelper.configureVDWithBgAccessValue();
				} else {
					callbackSink.onUserPermissions(0, sensorGrants);
					if(updateCst)
						permissionHelper.updateCSTAccessBasedOnAndroidPermission(permissionResult);
				}
			}
		}
		else {
			//for the non-CST flow, once the location permission is held, prompt the user again.
			if (AndroidPermissionHelper.hasLocationPermission(ActivityHolder.getInstance().getActivity())) {
				// With the flag off, a held permission reruns the combined location and sensor
				// check on the handler; without the permission, nothing is reported.
				host.nonCSTFlow();
			}
		}
	}
	
	/**
	 * Reports to the virtual channel whether location services are enabled.
	 */
	public void onStoreAccessChanged() {
		LocationManager locationManager = this.getLocationManager();
		// Authorised here means the network or GPS provider is enabled, not that the Android
		// permission is held.
		boolean authorised = this.isLocationEnabled(locationManager);
		
		if(authorised) {
			callbackSink.onUserPermissions(locationGrants, sensorGrants);
			
			if(LocationPermissionHelper.isFeatureFlagEnabled(context))
				permissionHelper.updateCSTAccessForStore(1);
		}
		else {
			callbackSink.onUserPermissions(0, sensorGrants);
			
			if(LocationPermissionHelper.isFeatureFlagEnabled(context))
				permissionHelper.updateCSTAccessForStore(0);
		}
	}
	
	public void setSessionManager(IcaSessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}
	
	boolean isLocationEnabled(LocationManager locationManager)
	{
		// True if either provider is enabled, and false only when both are disabled.
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	LocationManager getLocationManager()
	{
		return (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	CharSequence getResourceText(int resId)
	{
		return context.getText(resId);
	}
	
	SensorManager getSensorManager()
	{
		return (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
	}
	
	LocationPermissionHelper createPermissionHelper(Context context, SessionSettings session)
	{
		// The lambda routes each permission result from the helper to onLocationPermissionResult.
		return new LocationPermissionHelper(context, session, 
				(permissionResult) -> onLocationPermissionResult(permissionResult));
	}
	
}
