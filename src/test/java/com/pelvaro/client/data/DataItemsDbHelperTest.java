/*
 * Opens the profile database, stores one folder for account 7 and drives DataItemsDbHelper over
 * that folder's listing. setMappingWithParentFolder stores each child under the folder and marks
 * the folder fetched, without changing the parentid on the caller's objects. The test then reads
 * items back, flags one as favorite and removes it. A second test shows that a new listing after
 * invalidation drops children it lacks but keeps a favorited file.
 */
package com.pelvaro.client.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The file-sharing layer's cache: a folder listing stored under its folder, read back, marked offline and removed. */
@RunWith(RobolectricTestRunner.class)
public class DataItemsDbHelperTest {

    private static final int ACCOUNT = 7;

    private ProfileDatabase db;
    private DataItemsDbHelper helper;
    private FolderDataItem folder;

    @Before
    public void setUp() {
        // Each test starts with the folder row already stored, with root as its parent.
        db = ProfileDatabase.obtainProfileDatabase(ApplicationProvider.getApplicationContext());
        helper = new DataItemsDbHelper(db);
        folder = new FolderDataItem("fo-docs");
        folder.parentid = "root";
        db.addDataItem(ACCOUNT, folder);
    }

    @After
    public void tearDown() {
        // Releasing the database after each test pairs with the obtain in setUp.
        ProfileDatabase.releaseProfileDatabase(db);
    }

    private static FileDataItem file(String id, String name) {
        FileDataItem item = new FileDataItem(id);
        item.filename = name;
        item.size = "2048";
        // A parentid pointing elsewhere shows that storing the listing records the folder as
        // parent, whatever the item's own field says.
        item.parentid = "elsewhere";
        return item;
    }

    @Test
    public void listingIsStoredUnderItsFolderReadBackMarkedOfflineAndRemoved() {
        FileDataItem report = file("fi-1", "report.txt");
        assertFalse(helper.isFolderFetched(ACCOUNT, "fo-docs"));

        assertTrue(helper.setMappingWithParentFolder(ACCOUNT, folder, new ArrayList<DataItem>(Arrays.asList(report, new FolderDataItem("fo-sub")))));

        assertTrue(helper.isFolderFetched(ACCOUNT, "fo-docs"));
        // The in-memory item keeps its old parent; only the stored copy read back below says
        // fo-docs.
        assertEquals("elsewhere", report.parentid);
        assertEquals(2, helper.getDataItemsUnderFolderId(ACCOUNT, "fo-docs").size());
        DataItem stored = db.getDataItemWithId(ACCOUNT, "fi-1");
        assertEquals("report.txt", ((FileDataItem) stored).filename);
        assertEquals("fo-docs", stored.parentid);
        // The size string 2048 comes back from getSizeInBytes as the long 2048.
        assertEquals(2048L, stored.getSizeInBytes());

        db.setDataItemFavoriteFlag(ACCOUNT, report, true);
        assertTrue(db.isDataItemFavorite(ACCOUNT, report));
        assertEquals("fi-1", db.getFavoriteFileItems(ACCOUNT).get(0).getId());

        db.removeDataItemWithId(ACCOUNT, "fi-1");
        assertNull(db.getDataItemWithId(ACCOUNT, "fi-1"));
    }

    @Test
    public void aNewListingDropsStaleChildrenButKeepsOfflineFiles() {
        FileDataItem offline = file("fi-off", "offline.txt");
        helper.setMappingWithParentFolder(ACCOUNT, folder, new ArrayList<DataItem>(Arrays.asList(offline, file("fi-gone", "gone.txt"))));
        db.setDataItemFavoriteFlag(ACCOUNT, offline, true);

        // After invalidation and a new listing that lacks both old files, fi-gone is removed while
        // the favorited fi-off remains.
        helper.invalidateDataItemsUnderFolderId(ACCOUNT, "fo-docs");
        helper.setMappingWithParentFolder(ACCOUNT, folder, new ArrayList<DataItem>(Arrays.asList(file("fi-new", "new.txt"))));

        assertNull(db.getDataItemWithId(ACCOUNT, "fi-gone"));
        assertTrue(db.containsFileId(ACCOUNT, "fi-off"));
        assertTrue(db.containsFileId(ACCOUNT, "fi-new"));
    }
}
