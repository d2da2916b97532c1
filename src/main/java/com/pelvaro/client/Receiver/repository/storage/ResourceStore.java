/*
 * Provides one shared ApplicationStorage whose list calls go straight to the ReceiverSqliteHelper
 * singleton, keyed by store id or store name. countResources is the only method here that writes:
 * it takes the store's resources from a repository made by ServiceFactory2 and records application
 * resources as nodes. Both count methods return 0 whatever they find.
 */
package com.pelvaro.client.Receiver.repository.storage;

import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;

import java.util.List;

import app.factory.ServiceFactory2;

public class ResourceStore implements ApplicationStorage {
	final private ReceiverSqliteHelper database = ReceiverSqliteHelper.getInstance();

	private ResourceStore() {
	}

	/**
	 * The holder class creates the instance on the first call to getInstance, and JVM class
	 * initialisation makes that creation happen once.
	 */
	private static class Holder {
		static final ResourceStore INSTANCE = new ResourceStore();
	}

	public static ApplicationStorage getInstance() {
		return Holder.INSTANCE;
	}

	@Override
	public List listApplications(final String storeId) {
		return database.getNodeList(storeId);
	}

	@Override
	public int countResources(final Store store) {

		// Casts the store to StoreFrontStore before preparing resources. For each application
		// SfResource, it calls updateNode once per MIME type with the nickname, the URL (or "" if
		// absent) and the lower-cased type.
		IStoreRepository repo = ServiceFactory2.createStoreRepository();
		((StoreFrontStore) store).prepareResources();
		List<Resource> resources = repo.getResources(store);
		if (resources == null || resources.isEmpty()) {
			return 0;
		} else {
			for (Resource resource : resources) {
				if (resource != null && resource instanceof SfResource && resource.isOfType(Resource.ResourceType.APPLICATION)) {
					SfResource appResource =  (SfResource) resource;
					List<String> clientTypes = appResource.getMimeTypes();
					if (clientTypes != null && !clientTypes.isEmpty()) {
						for (String clientType : clientTypes) {
							String stringUrl = "";
							if (resource.getUrl() != null) {
								stringUrl = resource.getUrl().toExternalForm();
							}
							database.updateNode(store.getNickname(),stringUrl,clientType.toLowerCase());
						}
					}
				}
			}
		}
		return 0;
	}

	@Override
	public List listResources(final String storeId) {
		return database.getNodes(storeId);
	}

	@Override
	public int countApplications(final String storeId) {
		// The count result is discarded, and 0 is returned.
		database.countNodes(storeId);
		return 0;
	}

  @Override
  public List listEntries(String storeName)
  {
    return database.getNodeChildren(storeName);
  }
}
