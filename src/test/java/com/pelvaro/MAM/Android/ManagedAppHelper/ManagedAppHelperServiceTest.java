/*
 * Seeds a profile database and checks what the managed-app helper derives from it. A MAM row
 * registers PKG for profile PROFILE with package GUID "100" and resource id res-mail; a SAX parse
 * of a one-resource store list then feeds each parsed resource to
 * insertApplicationForDeliveryServices, and that resource names the same package with app id 101
 * and a new download URL. Both inserts come before getMAMAppState and updateMAMUpgradeAvailTime,
 * which read them.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import androidx.test.core.app.ApplicationProvider;

import com.pelvaro.client.deliveryservices.parser.ResourcesContentHandler;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/** A managed app registered with a store: its state as the helper reports it, and a newer package in the store's parsed resource list marked as an upgrade. */
@RunWith(RobolectricTestRunner.class)
public class ManagedAppHelperServiceTest {

    /**
     * Shared by the MAM row, the parsed resource and every lookup below, so all of them refer to
     * the same app and profile.
     */
    private static final String PKG = "com.example.mail";
    private static final int PROFILE = 3;

    @Test
    public void registeredAppReportsItsStateAndANewerStorePackageIsMarkedAsUpgrade() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        ProfileDatabase db = ProfileDatabase.obtainProfileDatabase(context);
        // "100" is the installed package GUID that getMAMAppState is expected to report, and
        // res-mail matches the resource id in the store list below.
        db.insertAppMAMTable(PKG, PROFILE, "100", "res-mail", "Mail", null, "https://store/mail/100");
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness is set before the parser is created, because the factory applies its
        // settings to parsers it makes afterwards.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        // Called once per parsed resource; the subscribed-or-approved flag passed on is taken from
        // that resource.
        reader.setContentHandler(new ResourcesContentHandler(resource -> db.insertApplicationForDeliveryServices(
                context, PROFILE, resource, null, 0, false, resource.isSubscribedOrApproved(), false, null)));
        // The MamPackageID property ties this resource to PKG; MamAppID 101 and MamDownloadURL are
        // the values the upgrade step is expected to copy into the MAM row.
        reader.parse(new InputSource(new StringReader("<resources><resource><id>res-mail</id><title>Mail</title>"
                + "<clienttypes><clienttype>application/android</clienttype></clienttypes><properties>"
                + "<property propertyId=\"MamPackageID\"><value>" + PKG + "</value></property>"
                + "<property propertyId=\"MamAppID\"><value>101</value></property>"
                + "<property propertyId=\"MamDownloadURL\"><value>https://store/mail/101</value></property>"
                + "</properties><subscriptionstatus>subscribed</subscriptionstatus></resource></resources>")));

        MAMAppState state = ManagedAppHelperService.getMAMAppState(context, PKG, PROFILE);
        assertTrue(state.m_isappinstalledReceiver);
        assertTrue(state.m_bentitled);
        assertEquals("100", state.m_installedPkgGUID);
        assertEquals("subscribed", state.getsubscriptionStatus());

        // Expected to record on the MAM row for PROFILE the newer app id as the available update
        // and the store's download URL in place of the one inserted above.
        ManagedAppHelperService.updateMAMUpgradeAvailTime(db, PROFILE);
        Cursor mam = db.getMAMPackageCursor(PKG, PROFILE);
        assertTrue(mam.moveToFirst());
        assertEquals("101", mam.getString(mam.getColumnIndex(ProfileDatabase.COLUMN_MAM_UPDATEAVAIL)));
        assertEquals("https://store/mail/101", mam.getString(mam.getColumnIndex(ProfileDatabase.COLUMN_MAM_DOWNLOAD_URL)));
        // The cursor is closed and the database released so the instance obtained above is handed
        // back.
        mam.close();
        ProfileDatabase.releaseProfileDatabase(db);
    }
}
