/*
 * Negotiates sensor location capabilities. generateCapsFromWire parses a capability list from a
 * stream into a table keyed by capability id (1 lat/long, 2 geo location, 3 extras), and
 * generateClientCaps turns that table into the client's reply table with the same keys. Each reply
 * bitmask is the server's bitmask ANDed with what the client offers, so no reply carries a bit the
 * server did not send. The class holds no state beyond its log tag.
 */
package com.pelvaro.client.module.vd.sens;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.VDCapList;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.sens.caps.SensVcExtrasCap;
import com.pelvaro.client.module.vd.sens.caps.SensVcGeoLocCap;
import com.pelvaro.client.module.vd.sens.caps.SensVcLatLongCap;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.hdx.client.LocationPermissionHelper2;
import com.pelvaro.util.LogFacade;

import java.io.EOFException;
import java.util.Hashtable;

public class SensVcUtil
{
    private static final String TAG = "SensVcUtil";

    /**
     * The argument is only read; the reply is always a fresh object.
     */
    private SensVcExtrasCap getExtrasCap(SensVcExtrasCap clientSensVcExtrasCap)
    {
        SensVcExtrasCap sensVcExtrasCap = new SensVcExtrasCap();
        clientSensVcExtrasCap.getM_extrasSupported();
        // No extras are reported as supported by the client
        sensVcExtrasCap.setM_extrasSupported(0);
        return sensVcExtrasCap;
    }

    private SensVcGeoLocCap getGeoLocCap(SensVcGeoLocCap clientSensVidcGeoLocCap)
    {
        SensVcGeoLocCap sensVcGeoLocCap = new SensVcGeoLocCap();
        // The reply keeps only the six defined bits that the server also sent; for example a
        // server mask of 0x7F yields 0x3F, and 0x05 stays 0x05.
        int serverSupportedfeatures = clientSensVidcGeoLocCap.getM_geoLocFeatures();

        // All known geo location features offered by the server are accepted
        sensVcGeoLocCap.setM_geoLocFeatures((SensVcGeoLocCap.SENSVC_GEOLOC_ADDRESS
                | SensVcGeoLocCap.SENSVC_GEOLOC_CITY | SensVcGeoLocCap.SENSVC_GEOLOC_COUNTRY | SensVcGeoLocCap.SENSVC_GEOLOC_POSTCODE
                | SensVcGeoLocCap.SENSVC_GEOLOC_PROVINCE | SensVcGeoLocCap.SENSVC_GEOLOC_NOTIFICATIONS)
                & serverSupportedfeatures);
        return sensVcGeoLocCap;
    }

    @SuppressLint("MissingPermission")
    private SensVcLatLongCap getLatLongCap(Context context, SensVcLatLongCap clientSensVidcLocationCap,
            LocationManager locationManager)
    {
        boolean hasAltitude = false;
        boolean hasAccuracy = false;
        Location gpsLocation = null;
        Location networkLocation = null;

        // Last known fixes are read only when this helper returns true; otherwise both locations
        // stay null, so neither altitude nor error radius is offered below.
        if (LocationPermissionHelper2.lacksLocationPermission(context))
        {
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        // One provider is enough: a single fix with altitude sets the flag, and a null fix counts
        // as lacking it.
        if (gpsLocation != null && gpsLocation.hasAltitude() || networkLocation != null && networkLocation.hasAltitude())
        {
            hasAltitude = true;
        }

        if (gpsLocation != null && gpsLocation.hasAccuracy() || networkLocation != null && networkLocation.hasAccuracy())
        {
            hasAccuracy = true;
        }

        // Lat/long and notifications are always offered, and altitude error (0x8) is never added
        // here. Example: a fix with accuracy but no altitude gives 0x1|0x10|0x4 = 0x15, and a
        // server mask of 0x1F then yields 0x15.
        int featureMask = SensVcLatLongCap.SENSVC_LATLONG_LATLONG | SensVcLatLongCap.SENSVC_LATLONG_NOTIFICATIONS;
        if (hasAltitude)
        {
            featureMask |= SensVcLatLongCap.SENSVC_LATLONG_ALTITUDE;
        }

        if (hasAccuracy)
        {
            featureMask |= SensVcLatLongCap.SENSVC_LATLONG_ERROR_RADIUS;
        }

        int serverSupportedfeatures = clientSensVidcLocationCap.getM_latLongFeatures();
        SensVcLatLongCap sensVcLatLongCap = new SensVcLatLongCap();
        sensVcLatLongCap.setM_latLongFeatures(serverSupportedfeatures & featureMask);
        return sensVcLatLongCap;
    }

    /**
     * This function will read the Sensor caps wire struct from the wire buffer and create a Hashtable with a workable
     * class WireCap having sensor caps date filled in
     */
    private WireCap readCapFromWire(VDCapHead capHead, VirtualStream sensorSvcCapsStream) throws EOFException
    {
        // Unknown ids leave this null, and generateCapsFromWire drops the entry after the stream
        // has been moved past it.
        WireCap wireCap = null;

        switch (capHead.getCapId())
        {
        // Each known id reads its own two-byte bitmask, and these ids match the keys
        // generateClientCaps looks up.
        case 1:
            wireCap = SensVcLatLongCap.createFromStream(sensorSvcCapsStream);
            break;
        case 2:
            wireCap = SensVcGeoLocCap.createFromStream(sensorSvcCapsStream);
            break;
        case 3:
            wireCap = SensVcExtrasCap.createFromStream(sensorSvcCapsStream);
            break;
        default:
            // Extract number of bytes to skip from VDCapHead payload length.
            int payloadLen = capHead.getCapSize() - 4;
            // A cap size of 10 skips 6 bytes, while a size of 4 or less skips nothing. Skipping
            // makes the next VDCapHead read start after this payload.
            if (payloadLen > 0)
            {
                LogFacade.logDebug(TAG, "readCapFromWire(): skipping: " + payloadLen + " bytes");
                sensorSvcCapsStream.skipBytes(payloadLen);
            }
            break;
        }
        return wireCap;
    }

    /**
     * This functions generate sensor caps based on the info wire
     */
    public Hashtable<Integer, WireCap> generateCapsFromWire(VirtualStream sensorSvcCapsStream) throws EOFException
    {
        Hashtable<Integer, WireCap> hashTable = new Hashtable<Integer, WireCap>();
        // The list header gives the block count, and each block is a VDCapHead followed by its
        // payload, read in that order. A stream that ends early throws EOFException and returns no
        // table.
        VDCapList capList = VDCapList.createFromWire(sensorSvcCapsStream);
        for (int capIndex = 0; capIndex < capList.getNCapBlocks(); ++capIndex)
        {
            VDCapHead capHead = VDCapHead.createFromWire(sensorSvcCapsStream);
            WireCap cap = readCapFromWire(capHead, sensorSvcCapsStream);
            if (cap != null)
            {
                LogFacade.logDebug(TAG, "generateCapsFromWire(): " + cap.toString());
                // A repeated id replaces the earlier entry.
                hashTable.put(capHead.getCapId(), cap);
            }
        }
        return hashTable;
    }

    /**
     * This functions is responsible to generate the CAPS stream to inform Server
     * 
     */
    public Hashtable<Integer, WireCap> generateClientCaps(Hashtable<Integer, WireCap> serverHashEntries,
            LocationManager locationManager, boolean isGeoLocCapEnabledByAdmin, Context context)
    {
        Hashtable<Integer, WireCap> registeredClientCaps = new Hashtable<Integer, WireCap>();

        PackageManager packageManager = context.getPackageManager();
        // Devices reporting none of the three location features get an empty table, so no cap is
        // offered.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)
                && !packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
                && !packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK))
        {
            return registeredClientCaps;
        }

        // The casts rely on each key holding the matching type, which tables built by
        // generateCapsFromWire satisfy; a missing key is skipped.
        SensVcLatLongCap latlngServerCaps = (SensVcLatLongCap) serverHashEntries.get(1);
        if (latlngServerCaps != null)
        {
            registeredClientCaps.put(1, getLatLongCap(context, latlngServerCaps, locationManager));
        }

        SensVcGeoLocCap geoLocServerCap = (SensVcGeoLocCap) serverHashEntries.get(2);
        // Geo location is answered only when the admin flag allows it, even if the server offered
        // it.
        if (geoLocServerCap != null && isGeoLocCapEnabledByAdmin)
        {
            registeredClientCaps.put(2, getGeoLocCap(geoLocServerCap));
        }

        SensVcExtrasCap extrasServerCap = (SensVcExtrasCap) serverHashEntries.get(3);
        if (extrasServerCap != null)
        {
            registeredClientCaps.put(3, getExtrasCap(extrasServerCap));
        }

        return registeredClientCaps;
    }
}
