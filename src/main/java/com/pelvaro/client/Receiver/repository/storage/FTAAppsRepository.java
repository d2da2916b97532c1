package com.pelvaro.client.Receiver.repository.storage;

import android.content.Context;
import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.Store;

import java.util.List;

/**
 *  This is the class that provides interfaces for fta apps.
 */
public class FTAAppsRepository implements IFTAAppsRepository
{
    @NonNull
    private final SQLLiteDBWrapper mSQLiteDBWrapperFTAApps;
    /**
     * private constructor.
     */
    private FTAAppsRepository()
    {
        mSQLiteDBWrapperFTAApps = SQLLiteDBWrapper.getInstance();
    }

    private static class LazyHolder
    {
        static final FTAAppsRepository INSTANCE = new FTAAppsRepository();
    }

    public static IFTAAppsRepository getInstance()
    {
        return LazyHolder.INSTANCE;
    }

    /**
     * Gives a new, non-singleton instance tied to the given context, for tests.
     */
    public static IFTAAppsRepository getInstanceTest(Context context)
    {
        return new FTAAppsRepository(context);
    }
    
    /**
     * Injecting context for test cases.
     */
    private FTAAppsRepository(Context context)
    {
        mSQLiteDBWrapperFTAApps = SQLLiteDBWrapper.getInstanceTest(context);
    }
    
    /**
     * This method will add the fta apps into local repository.
     */
    @Override
    public int addFTAApps(@NonNull final Store store)
    {
        // Get the store repository
        IStoreRepository mStoreRepository = StoreInjectionFactory.getStoreRepository();
        
        // Throws ClassCastException if the store is not a CitrixStoreFront.
        CitrixStoreFront citrixStoreFront = (CitrixStoreFront) store;
        // The return value is ignored; the resources actually used come from the store repository
        // below.
        citrixStoreFront.getResources();
        List<Resource> resourceList = mStoreRepository.getResources(store);
        
        if (resourceList != null && !resourceList.isEmpty())
        {
            // Iterate through the resource list
            for (Resource resource : resourceList)
            {
                // Make sure the resource is an resource of type application
                if (resource != null && resource instanceof SfResource
                        && resource.isOfType(Resource.ResourceType.APPLICATION))
                {
                    List<String> resourceMimeTypes = ((SfResource) resource).getMimeTypes();
                    if (resourceMimeTypes != null && !resourceMimeTypes.isEmpty())
                    {
                        for (String resourceMimeType : resourceMimeTypes)
                        {
                            // An app with no ICA URL is stored with an empty URI rather than
                            // skipped.
                            String resourceURI = "";
                            if (resource.getUrl() != null)
                            {
                                resourceURI = resource.getUrl().toExternalForm();
                            }
                            // One row per MIME type, lowercased so lookups by MIME type are not
                            // case-sensitive. Calling this again for the same store may add
                            // duplicates.
                            mSQLiteDBWrapperFTAApps.addFTAApps(store.getStoreId(), resourceURI, resourceMimeType.toLowerCase());
                        }
                    }
                }
            }
        }
        
        // Always returns 0, whatever was or was not added.
        return 0;
    }
    
    /**
     * This method removes the fta apps.
     */
    @Override
    public int removeFTAApps(@NonNull final String storeID)
    {
        mSQLiteDBWrapperFTAApps.removeFTAApps(storeID);
        
        // Always returns 0; the wrapper's own result is discarded.
        return 0;
    }
    
    /**
     * This method will get fta apps mime type for the given store id.
     */
    @Override
    public List<String> getFTAAppsMimeTypes(@NonNull final String storeID)
    {        
        return mSQLiteDBWrapperFTAApps.getFTAAppsMimeTypes(storeID);
    }
    
    /**
     * This method will get fta apps resource uri for the given mime type.
     */
    @Override
    public List<String> getFTAAppsResURI(@NonNull final String mimeType)
    {
        return mSQLiteDBWrapperFTAApps.getFTAAppsResURI(mimeType);
    }
    
    /**
     * This method will get fta apps store id for the given mime type.
     */
    @Override
    public List<String> getFTAAppsStoreID(@NonNull final String mimeType)
    {        
        return mSQLiteDBWrapperFTAApps.getFTAAppsStoreID(mimeType);
    }
}
