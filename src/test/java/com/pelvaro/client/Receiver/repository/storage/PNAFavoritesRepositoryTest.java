/*
 * Opens the app's database through its helper, builds a PNA store with a nickname, and saves one
 * favourite for a user through the repository from the injection factory. It then reads the
 * favourites back for the same store and user, and the list must hold exactly that one entry.
 */
package com.pelvaro.client.Receiver.repository.storage;

import static org.junit.Assert.assertEquals;

import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.repository.stores.CitrixPNAServer;

import java.net.URL;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A PNA favourite is kept in the internal database after the app's own helper has brought it to its current version. */
@RunWith(RobolectricTestRunner.class)
public class PNAFavoritesRepositoryTest {

    @Test
    public void aFavouriteIsSavedAndReadBackInTheAppsDatabase() throws Exception {
        // Getting the writable database before any repository call makes the helper set up its
        // tables first.
        ReceiverSqliteHelper.getInstance().getWritableDatabase();
        CitrixPNAServer store = new CitrixPNAServer("pna.example.test", new URL("https://pna.example.test/"), "pna");
        store.setNickname("Office");
        IPNAFavoritesRepository favourites = StoreInjectionFactory.getPNAFavoritesRepository();

        favourites.addPNAFavorite(store, "alice", "Notepad");

        // A single-element list is expected, so saving the same favourite twice or reading the
        // wrong user would both fail here.
        assertEquals(Collections.singletonList("Notepad"), favourites.getPNAFavorites(store, "alice"));
    }
}
