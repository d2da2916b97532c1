/*
 * Connects a sensor virtual channel to the Android UI. The channel calls the
 * ISensVirtualChannelHost returned by getSensVcCallback, and each callback posts to m_handler. The
 * prompt callback checks the requested location and sensor bits against what the device offers,
 * shows an Allow/Deny dialog and reports the granted bits to the sink. The sink must be set
 * through setSensVirtualChannelCallbackSink before any dialog button is pressed, because every
 * reply goes through it. The granted masks are fields shared by the dialog handlers, the settings
 * prompt and sendUserPermissions, which reports the stored masks again, for example after the
 * settings screen opened with LOCATION_SERVICES_SETTINGS.
 */
package com.pelvaro.client.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.module.vd.sens.ISensVirtualChannelCallbackSink;
import com.pelvaro.client.module.vd.sens.ISensVirtualChannelHost;

import java.util.List;

public class SensVcCallbackHost {
	private final Activity m_activity;
	private final String m_appName;
	private final Handler m_handler;
	private ISensVirtualChannelCallbackSink m_sensVCCallbackSink;
	private ISensVirtualChannelHost m_sensVcCallbackHost;
	/**
	 * Granted bit masks. They are reset at the start of each permission prompt and read later by
	 * the Allow handler, the settings fallback and sendUserPermissions.
	 */
	private int m_grantedLocationPermissions;
	private int m_grantedSensorPermissions;
	private boolean m_isUsingSsl;

	/**
	 * Request code given to startActivityForResult when the location settings screen is opened;
	 * the activity's result handling must use the same value to recognise the return.
	 */
	static public final int LOCATION_SERVICES_SETTINGS = 2000;

	public SensVcCallbackHost(@NonNull Activity activity, @NonNull Handler handler, boolean isUsingSsl, @NonNull String appName) {
		m_activity = activity;
		m_handler = handler;
		m_isUsingSsl = isUsingSsl;
		m_appName = appName;
		initialise();
	}

	private void initialise() {

		// Every callback posts its work to m_handler, so the dialogs are built on that handler's
		// thread whichever thread the channel calls from.
		m_sensVcCallbackHost = new ISensVirtualChannelHost() {
			public void setSensVirtualChannelCallbackSink(ISensVirtualChannelCallbackSink callbackSink) {
				m_sensVCCallbackSink = callbackSink;
			}
			public void alertUserForRequiredPermissions(final int locationPermissions, final int sensorPermissions) {
				m_handler.post(new Runnable() {
					public void run() {
						final LocationManager locationManager = (LocationManager)m_activity.getSystemService(Context.LOCATION_SERVICE);
						String alertString = m_activity.getText(R.string.permissionStartString).toString();
						// The start text is a format string that takes the app name; a fragment is
						// appended for each capability that gets granted.
						alertString = String.format(alertString, m_appName);

						m_grantedLocationPermissions = 0;
						m_grantedSensorPermissions = 0;

						if(locationPermissions != 0) {
							// getProviders(false) lists providers whether enabled or not; whether
							// one is enabled is checked only when Allow is pressed. The break
							// means the location text is appended at most once.
							List<String> providers = locationManager.getProviders(false);
							for (String provider : providers) {
								if (provider.equals(LocationManager.NETWORK_PROVIDER) || provider.equals(LocationManager.GPS_PROVIDER)) {
									// grant both network and GPS location permission bits
									m_grantedLocationPermissions |= 3;
									alertString += " " + m_activity.getText(R.string.permissionLocationString);
									// The extra location text is appended only when the session is
									// not using SSL.
									if(!m_isUsingSsl) {
										alertString += m_activity.getText(R.string.permissionLocationStringSsl);
									}
									break;
								}
							}
						}

						if(sensorPermissions != 0) {
							SensorManager sensorManager = (SensorManager) m_activity.getSystemService(Context.SENSOR_SERVICE);
							List<Sensor> avaliableSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
							// A bit is granted only for a sensor type that the device lists and
							// the caller asked for, e.g. sensorPermissions 0x48 on a device with
							// only a light sensor grants just 8.
							for (Sensor availableSensor : avaliableSensors) {
								// 0x08: light sensor permission bit, 0x40: orientation sensor permission bit
								if (availableSensor.getType() == Sensor.TYPE_LIGHT && ((sensorPermissions & 8) == 8)) {
									m_grantedSensorPermissions |= 8;
									alertString += " " + m_activity.getText(R.string.permissionLightSensorString);
								}
								else if (availableSensor.getType() == Sensor.TYPE_ORIENTATION && ((sensorPermissions & 0x40) == 0x40)) {
									m_grantedSensorPermissions |= 0x40;
									alertString += " " + m_activity.getText(R.string.permissionOrientationSensorString);
								}
							}
						}

						// If nothing requested is available, no dialog is shown and this call
						// gives the sink no reply.
						if (!(m_grantedLocationPermissions == 0 && m_grantedSensorPermissions == 0)) {
							final AlertDialog dlg = new AlertDialog.Builder(m_activity).create();
							dlg.setTitle(R.string.permissionTitle);
							dlg.setIcon(android.R.drawable.ic_dialog_alert);
							dlg.setView(CenteredAlertDialogView.getAlertDialogMessageView(m_activity, alertString));
							dlg.setButton(AlertDialog.BUTTON_POSITIVE, m_activity.getString(R.string.strAllow),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										/*
										 * Check if any location provider is enabled when using location permissions.
										 * If all location providers are disabled, then alert the user and launch system
										 * settings where these settings can be changed.
										 */
										if(m_grantedLocationPermissions != 0 && !isThereAnyActiveProvider(locationManager)) {
											alertUserToLaunchSystemLocationSettings(R.string.openLocationSettingScreen);
										} 
										else {
											m_sensVCCallbackSink.onUserPermissions(m_grantedLocationPermissions, m_grantedSensorPermissions);
										}
									}
								});
							dlg.setButton(AlertDialog.BUTTON_NEGATIVE, m_activity.getString(R.string.strDeny), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Deny reports that nothing is granted.
										m_sensVCCallbackSink.onUserPermissions(0, 0);
									}
								});
							dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									// Cancelling, for example with the back button, is treated
									// like Deny, so the sink still gets an answer.
									m_sensVCCallbackSink.onUserPermissions(0, 0);
								}
							});
							dlg.show();
						}
					}
				});
			}

			public void alertUserToEnableGpsSettings() {
				m_handler.post(new Runnable() {
					public void run() {
						alertUserToLaunchSystemLocationSettings(R.string.openLocationSettingScreenGps);
					}
				});
			}

			public void alertUserToEnableNetworks() {
				m_handler.post(new Runnable() {
					public void run() {
						alertUserToLaunchSystemLocationSettings(R.string.openLocationSettingScreenNw);
					}
				});
			}
		};
	}

	/**
	 * Posts again even when already running on the handler, so this dialog opens after the current
	 * message finishes. msgId must be a format string that takes the app name.
	 */
	private void alertUserToLaunchSystemLocationSettings(final int msgId) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog dlg = new AlertDialog.Builder(m_activity).create();

				String alertString = m_activity.getString(msgId);
				alertString = String.format(alertString, m_appName);

				dlg.setView(CenteredAlertDialogView.getAlertDialogMessageView(m_activity, alertString));
				dlg.setButton(AlertDialog.BUTTON_POSITIVE, m_activity.getString(R.string.strOk),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// If starting the settings activity throws, the catch reports the
								// sensor bits only, since no location provider could be turned on.
								m_activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_SERVICES_SETTINGS);
							}
							catch (Exception e) {
								m_sensVCCallbackSink.onUserPermissions(0, m_grantedSensorPermissions);
							}
						}
					});
				dlg.show();
			}
		});
	}

	/**
	 * Only the network and GPS providers count; any other enabled provider does not make this
	 * true.
	 */
	private boolean isThereAnyActiveProvider(LocationManager locationManager) {

		boolean bActiveProviderFound = false;
		if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
				locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			bActiveProviderFound = true;
		}
		return bActiveProviderFound;
	}

	/**
	 * Reads the provider state at the time of the call, so location bits are reported only if a
	 * network or GPS provider is enabled now.
	 */
	public void sendUserPermissions () {
		final LocationManager locationManager = (LocationManager)m_activity.getSystemService(Context.LOCATION_SERVICE);
		if(isThereAnyActiveProvider(locationManager)) {
			m_sensVCCallbackSink.onUserPermissions(m_grantedLocationPermissions, m_grantedSensorPermissions);
		}
		else {
			m_sensVCCallbackSink.onUserPermissions(0, m_grantedSensorPermissions);
		}
	}

	public ISensVirtualChannelHost getSensVcCallback() {
		return m_sensVcCallbackHost;
	}
}
