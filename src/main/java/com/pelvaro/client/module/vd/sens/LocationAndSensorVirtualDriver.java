/*
 * Bridges the host's location channel to Android location updates. processCommand runs once per
 * incoming command: a bind request is answered at once, and a bind commit stores the committed
 * capabilities and may ask the host interface to prompt the user. The host later calls back
 * onUserPermissions, which registers a listener on the main looper; each location then goes
 * through sendLocation, which reads the committed capabilities. initializeSensVirtualChannel must
 * run before any command arrives, because getLocationManager needs the context it stores.
 */
package com.pelvaro.client.module.vd.sens;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.sens.caps.SensVcGeoLocCap;
import com.pelvaro.client.module.vd.sens.caps.SensVcLatLongCap;
import com.pelvaro.client.module.vd.sens.commands.SensVCBindResponseCommand;
import com.pelvaro.client.module.vd.sens.commands.SensVCGeoLocDataCommand;
import com.pelvaro.client.module.vd.sens.commands.SensVCLatLongDataCommand;
import com.pelvaro.hdx.client.icaprofile.Profile;

import java.io.IOException;
import java.util.Hashtable;

/**
 * The location and sensor channel ("SENSVC"). The host offers its capabilities (bind request, 1) and
 * the client answers with the ones it can serve (bind response, 2); once the host commits (3), the
 * user is asked for permission, and while location is granted each new location goes to the host as
 * latitude/longitude data (7) and, with the geolocation capability, as an address (9).
 */
public class LocationAndSensorVirtualDriver extends VirtualDriver implements ISensVirtualChannelCallbackSink
{
    private static final VirtualDriverParameters SENS_VD_PARAMETERS = new VirtualDriverParameters(
            "Location and Sensor Virtual Channel", 1, 1, "SENSVC", 8192, 1, 0);
    /**
     * Only these two command ids are handled; any other command is skipped by its byte count.
     */
    private static final int CMD_BIND_REQUEST = 1;
    private static final int CMD_BIND_COMMIT = 3;
    /** Location permission bits asked of the user: network and GPS. */
    private static final int LOCATION_PERMISSIONS = 3;

    /**
     * The application context, used for the location service and for the geolocation data command.
     */
    private Context context;
    private ISensVirtualChannelHost host;
    /**
     * Used in preference to the application context when the permission prompt is raised, if one
     * has been set.
     */
    private Context activityContext;
    private final SensVcUtil util = new SensVcUtil();
    /**
     * Written on the thread that runs processCommand and read from location callbacks on the main
     * looper, so it is volatile; a new commit replaces the whole map.
     */
    private volatile Hashtable<Integer, WireCap> committedCaps;
    /**
     * Guarded by this: onUserPermissions and the block in driverShutdown both hold the lock while
     * they read or change it.
     */
    private LocationListener locationListener;

    public LocationAndSensorVirtualDriver()
    {
        super(SENS_VD_PARAMETERS);
    }

    @Override
    public void initialize(Profile profile)
    {
    }

    /**
     * Hands the driver its application context and the user interface that asks for permissions.
     */
    public void initializeSensVirtualChannel(Context context, ISensVirtualChannelHost host)
    {
        // Keeps the application context rather than the caller's, then registers this driver as
        // the sink, so the host reports the user's answer through onUserPermissions.
        this.context = context.getApplicationContext();
        this.host = host;
        host.setSensVirtualChannelCallbackSink(this);
    }

    public void setActivityContext(Context activity)
    {
        this.activityContext = activity;
    }

    @Override
    protected void processCommand() throws IOException
    {
        // The header is read first and its command id picks the branch; each branch must consume
        // exactly the rest of its command.
        SensVdCommandHeader header = SensVdCommandHeader.createFromStream(vStream);
        switch (header.getCommandId())
        {
        case CMD_BIND_REQUEST:
        {
            // The host's offer is read and answered straight away from what the location manager
            // and context can serve.
            Hashtable<Integer, WireCap> hostCaps = util.generateCapsFromWire(vStream);
            new SensVCBindResponseCommand(vStream, hostCaps, getLocationManager(), true, context).send();
            break;
        }
        case CMD_BIND_COMMIT:
            // Capability id 1 is the latitude/longitude one (sendLocation casts it that way), so
            // the user is prompted only when it was committed, with no sensor bits asked for. With
            // no host, nobody is prompted and no listener starts.
            committedCaps = util.generateCapsFromWire(vStream);
            if (host != null && committedCaps.containsKey(1))
            {
                host.alertUserForRequiredPermissions(LOCATION_PERMISSIONS, 0, getSessionInfo(), activityContext != null ? activityContext : context);
            }
            break;
        default:
            // the rest of an unknown command is skipped
            vStream.skipBytes(header.getByteCount() - SensVdCommandHeader.HEADER_SIZE);
            break;
        }
    }

    /**
     * Starts sending locations to the host when location is granted, and stops otherwise.
     */
    @Override
    @SuppressLint("MissingPermission")
    public synchronized void onUserPermissions(int locationGrants, int sensorGrants)
    {
        // Any earlier listener is removed first, so a repeated grant never registers twice and a
        // revoked grant stops updates.
        LocationManager locationManager = getLocationManager();
        if (locationListener != null)
        {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
        // Either permission bit is enough: grants 2 give 2 & 3 = 2 and go on, while grants 4 give
        // 0 and stop. Without a commit there is nowhere to send, so it also stops.
        if ((locationGrants & LOCATION_PERMISSIONS) == 0 || committedCaps == null)
        {
            return;
        }
        // GPS is used when it is enabled, otherwise network; if network is off too, the user is
        // sent to the GPS settings and no listener is left running.
        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (!locationManager.isProviderEnabled(provider))
        {
            host.alertUserToEnableGpsSettings();
            return;
        }
        locationListener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                sendLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {
            }

            @Override
            public void onProviderEnabled(String provider)
            {
            }

            @Override
            public void onProviderDisabled(String provider)
            {
            }
        };
        // With zero minimum time and distance, every update is delivered, and callbacks run on the
        // main looper thread.
        locationManager.requestLocationUpdates(provider, 0L, 0f, locationListener, Looper.getMainLooper());
    }

    private void sendLocation(Location location)
    {
        // One read of the volatile field, so both lookups use the same commit even if a new one
        // arrives meanwhile.
        Hashtable<Integer, WireCap> caps = committedCaps;
        // Locations that arrive with no stream or before a commit are dropped.
        if (vStream == null || caps == null)
        {
            return;
        }
        // Each committed capability sends its own command, so one location may produce both a
        // latitude/longitude and an address message.
        SensVcLatLongCap latLongCap = (SensVcLatLongCap) caps.get(1);
        if (latLongCap != null)
        {
            new SensVCLatLongDataCommand(vStream, latLongCap, location).send();
        }
        SensVcGeoLocCap geoLocCap = (SensVcGeoLocCap) caps.get(2);
        if (geoLocCap != null)
        {
            new SensVCGeoLocDataCommand(vStream, context, location).send();
        }
    }

    private LocationManager getLocationManager()
    {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected void driverShutdown()
    {
        synchronized (this)
        {
            // context is null only when initializeSensVirtualChannel never ran, in which case no
            // listener exists either.
            if (locationListener != null && context != null)
            {
                getLocationManager().removeUpdates(locationListener);
                locationListener = null;
            }
        }
        // Base shutdown runs only after location updates have stopped.
        super.driverShutdown();
    }
}
