/*
 * Holds a list of Account objects and turns them into Store objects. getAllStores uses every
 * account, while getStoresForUrl first keeps only accounts that are published or whose name
 * matches the last path segment of a URL. Both pass the chosen accounts to collectStoresFrom,
 * which asks each AnnotatedService of each account to build a store and drops null results.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import android.net.Uri;

import com.pelvaro.client.Receiver.repository.stores.Store;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AccountDocument {

	/**
	 * Stays null until the first addService, and every reader treats null as an empty list.
	 */
	private ArrayList services = null;

	enum UpdaterTye {
		NONE, CITRIX;

		/**
		 * Matching ignores case, and any other text gives NONE; a null argument throws because
		 * equalsIgnoreCase is called on it.
		 */
		public static UpdaterTye fromString(String p) {
			UpdaterTye i = UpdaterTye.NONE;
			if (p.equalsIgnoreCase(i.name())) {
				return i;
			}
			i = UpdaterTye.CITRIX;
			if (p.equalsIgnoreCase(i.name())) {
				return i;
			}
			return UpdaterTye.NONE;
		}
	}

	public boolean addService(Account p_Account) {
		if (services == null) {
			services = new ArrayList();
		}
		return services.add(p_Account);
	}

	/**
	 * Returns a fresh copy, so callers may change the result without touching the stored accounts;
	 * the copy is empty when nothing was added.
	 */
	public List getServices() {
		List l = new ArrayList();
		if (services != null && !services.isEmpty()) {
			Iterator i_Iterator = services.iterator();
			while (i_Iterator.hasNext()) {
				l.add(i_Iterator.next());
			}
		}
		return l;
	}

	private List filterServicesByUrl(String p_Url) {

		List l = getServices();
		List l_new = new ArrayList();
		if (l.isEmpty()) {
			return l_new;
		}
		String s = null;
		if (p_Url != null) {
			s = Uri.parse(p_Url).getLastPathSegment();
		}
		Iterator i = l.iterator();
		while (i.hasNext()) {
			Account l_account = (Account) i.next();
			  
			boolean l_publish = l_account.isPublished();
			
			boolean l_name = false;
			if (l_account.getName() != null && l_account.getName().equalsIgnoreCase(s)) {
				l_name = true;
			}
		
			if (l_publish || l_name) {
				l_new.add(l_account);
			}  

		}
		return l_new;
	}

	public List getStoresForUrl(String p_autoStoreLaunch,
			boolean p_scEnabled, String p_sf_url) {
		List l = filterServicesByUrl(p_sf_url);
		return collectStoresFrom(l, p_autoStoreLaunch, p_scEnabled);

	}

	public List getAllStores(String p_autoStoreLaunch, boolean p_scEnabled) {
		List l = getServices();
		return collectStoresFrom(l, p_autoStoreLaunch, p_scEnabled);
	}

	private List collectStoresFrom(List p_services, String p_autoStoreLaunch,
			boolean p_scEnabled) {
		// The account count is only a starting size; each account may add zero or more stores.
		List l_return = new ArrayList(p_services.size());

		Iterator i_Iterator = p_services.iterator();
		while (i_Iterator.hasNext()) {
			Account l_account = (Account) i_Iterator.next();
			l_return.addAll(collectStores(l_account, p_autoStoreLaunch,
					p_scEnabled));
		}
		return l_return;

	}

	private List collectStores(Account p_Account, String p_autoStoreLaunch,
			boolean p_scEnabled) {
		List l_return = new ArrayList();
		List l = p_Account.getServices();
		if (l == null || l.isEmpty()) {
			return l_return;
		}
		Iterator i_Iterator = l.iterator();
		while (i_Iterator.hasNext()) {
			AnnotatedService l_aservice = (AnnotatedService) i_Iterator.next();
			// Each call builds a new store; service types other than STORE return null and are
			// skipped.
			Store l_Store = l_aservice.getStore(p_autoStoreLaunch, p_scEnabled);
			if (l_Store != null) {
				l_return.add(l_Store);
			}
		}
		return l_return;
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("AccountDocument{");

		if (services != null) {
			Iterator i_Iterator = services.iterator();
			while (i_Iterator.hasNext()) {
				Account l_account = (Account) i_Iterator.next();
				sb.append(l_account.toString()).append("\n");
			}
		}
		 
		sb.append('}');
		return sb.toString();
	}
}
