/*
 * Lazily created singleton that relays events between components that hold no references to each
 * other. Events that can have many receivers (favorite changes, app list available, refresh
 * requests, package changes) keep ArrayLists of listeners and call them in the order they were
 * added. Every other event has one slot, and the latest setter replaces what was there. Trigger
 * methods that use a slot do nothing while it is null, except the favorites provider, which must
 * be set before favoriteCreated or favoriteRemoved is called. PNAgent reaches the list tabs' key
 * handlers through this class on back presses, and launchApplication chooses between the
 * launcher's two request methods.
 */
package com.pelvaro.client.pnagent;

import android.view.KeyEvent;
import android.view.View;

import com.pelvaro.client.pnagent.PNAgentCallbacks.AppLauncher;
import com.pelvaro.client.pnagent.PNAgentCallbacks.AppListAvailableListener;
import com.pelvaro.client.pnagent.PNAgentCallbacks.AppListRefresher;
import com.pelvaro.client.pnagent.PNAgentCallbacks.EditProfileListenerInterface;
import com.pelvaro.client.pnagent.PNAgentCallbacks.ExitListener;
import com.pelvaro.client.pnagent.PNAgentCallbacks.FavoriteChangeListener;
import com.pelvaro.client.pnagent.PNAgentCallbacks.PackageChangeListener;
import com.pelvaro.client.pnagent.PNAgentCallbacks.PreferencesChangedListener;
import com.pelvaro.client.pnagent.PNAgentCallbacks.ProfileRemovedListener;
import com.pelvaro.client.pnagent.PNAgentCallbacks.RefreshListener;
import com.pelvaro.client.pnagent.PNAgentCallbacks.ShortcutCreationProvider;

import java.util.ArrayList;

/**
 *
 * The PNAgent backplane provides common utilities/services
 * to all the components.
 *
 */
public class PNAgentBackplane
{
    /**
     * add does not check for duplicates, so a listener added twice is called twice, and remove
     * takes out only its first occurrence. A listener must not add to or remove from the same list
     * inside its callback, because the for-each loop would then throw
     * ConcurrentModificationException.
     */
    private ArrayList<FavoriteChangeListener> m_favoriteChangeListeners = new ArrayList<FavoriteChangeListener>();
    private ArrayList<AppListAvailableListener> m_appListAvailableListeners = new ArrayList<AppListAvailableListener>();
    private ArrayList<RefreshListener> m_refreshListeners = new ArrayList<RefreshListener>();
    private ArrayList<PackageChangeListener> m_packageChangeListeners = new ArrayList<PackageChangeListener>();
    
    /**
     * One back-key handler per list tab. A later register call replaces the earlier handler.
     */
    private View.OnKeyListener m_appListKeyListener;
    private View.OnKeyListener m_FavListKeyListener;
    private View.OnKeyListener m_FeaturedListKeyListener;
    
    /**
     * Gets each favorite change before the listeners in m_favoriteChangeListeners do.
     */
    private FavoriteChangeListener m_favoritesProviderListener;
    private ShortcutCreationProvider m_shortcutProvider;
    private AppLauncher m_appLauncher;
    private AppListRefresher m_appListRefresher;
    private ExitListener m_exitListener;
    private PreferencesChangedListener m_preferencesChangedListener;
    private EditProfileListenerInterface m_editProfileListener;
    private ProfileRemovedListener m_profileRemovedListener;
    
    /**
     * Created by the first getInstance call and never reset, so every caller shares it for the
     * life of the process.
     */
    private static PNAgentBackplane m_instance = null;
    
    private PNAgentBackplane()
    {
       
    }
    
    /**
     * Only the app launcher is cleared, and every other listener and handler stays registered.
     * Both launchApplication overloads then do nothing until setAppLauncher is called again.
     */
    public void close()
    {
    	m_appLauncher = null;
    }
    
    public void setProfileRemovedListener(final ProfileRemovedListener profileRemovedListener)
    {
    	m_profileRemovedListener = profileRemovedListener;
    }
    
    public void onProfileRemoved(final int profileId)
    {
    	if (m_profileRemovedListener != null)
    	{
    		m_profileRemovedListener.onProfileRemoved(profileId);
    	}
    }
    
    public void setShortcutCreationProvider(final ShortcutCreationProvider provider)
    {
        m_shortcutProvider = provider;
    }
    
    public void addRefreshListener(final RefreshListener listener)
    {
        m_refreshListeners.add(listener);
    }
    
    public void removeRefreshListener(final RefreshListener listener)
    {
        m_refreshListeners.remove(listener);
    }
    
    /**
     * Listeners are called in the order they were added.
     */
    public void notifyRefreshListeners()
    {
        for (final RefreshListener r : m_refreshListeners)
        {
            r.onRefreshRequested();
        }
    }
    
    public void createHomeScreenAppShortcut(final PublishedApplication app)
    {
        if (m_shortcutProvider != null)
        {
            m_shortcutProvider.createApplicationShortcut(app);
        }
    }
    
    public void addFavoriteChangeListener(final FavoriteChangeListener listener)
    {
        m_favoriteChangeListeners.add(listener);
    }
    
    public void removeFavoriteChangeListener(final FavoriteChangeListener listener)
    {
        m_favoriteChangeListeners.remove(listener);
    }
    
    public void addAppListAvailableListener(final AppListAvailableListener listener)
    {
        m_appListAvailableListeners.add(listener);
    }
    
    public void removeAppListAvailableListener(final AppListAvailableListener listener)
    {
        m_appListAvailableListeners.remove(listener);
    }
    
    public void setFavoritesProvider(final FavoriteChangeListener listener)
    {
        m_favoritesProviderListener = listener;
    }
    
    /**
     * The provider is called without a null check. If it was never set, a NullPointerException is
     * thrown before any listener runs; favoriteRemoved behaves the same way.
     */
    public void favoriteCreated(final PublishedApplication application)
    {
        m_favoritesProviderListener.onFavoriteCreated(application);
        for (final FavoriteChangeListener listener : m_favoriteChangeListeners)
        {
            listener.onFavoriteCreated(application);
        }
    }
    
    public void favoriteRemoved(final PublishedApplication application)
    {
        m_favoritesProviderListener.onFavoriteRemoved(application);
        for (final FavoriteChangeListener listener : m_favoriteChangeListeners)
        {
            listener.onFavoriteRemoved(application);
        }
    }
    
    
    public void notifyAppListAvailable()
    {
        for (final AppListAvailableListener listener : m_appListAvailableListeners)
        {
            listener.onAppListAvailable();
        }
    }
    
    public void setAppLauncher(final AppLauncher appLauncher)
    {
        m_appLauncher = appLauncher;
    }
    
    public void launchApplication(final PublishedApplication app)
    {
        if (m_appLauncher != null)
        {
            // Published content goes through the content launch path unless it is a DS app with SSO enabled.
            if (((app.isDSApp()) && (app.isPublishedContent()) && (!app.isSSOEnabled())) ||
                ((!app.isDSApp()) && (app.isPublishedContent())))
            {
                m_appLauncher.onPublishedContentLaunchRequest(app);
            }
            else
            {
                // Non-content apps, and DS content with SSO enabled, arrive here without a mount
                // point or file path. For example, a non-DS published-content item goes to
                // onPublishedContentLaunchRequest above, while a DS content item with SSO on is
                // launched here as an app.
                final String cdmMountPoint = null;
                final String filePath = null;
                m_appLauncher.onAppLaunchRequest(app, cdmMountPoint, filePath);
            }
        }
    }

    /**
     * This overload never uses the content path. Published content is silently dropped, and
     * anything else is passed on with the given mount point and path.
     */
    public void launchApplication(final PublishedApplication app, final String cdmMountPoint, final String filePath)
    {
        if ((m_appLauncher != null) && (!app.isPublishedContent()))
        {
            m_appLauncher.onAppLaunchRequest(app, cdmMountPoint, filePath);
        }
    }
    
    public static PNAgentBackplane getInstance()
    {
        if (m_instance == null)
        {
        	m_instance = new PNAgentBackplane();
        }
        
        return m_instance;
    }

    public void registerAppListKeyHandler(final View.OnKeyListener appListKeyListener)
    {
       m_appListKeyListener = appListKeyListener;
    }

    public void registerFavListKeyHandler(final View.OnKeyListener favListKeyListener)
    {
        m_FavListKeyListener = favListKeyListener;
    }
    
    public void registerFeaturedListKeyHandler(final View.OnKeyListener featuredListKeyListener)
    {
        m_FeaturedListKeyListener = featuredListKeyListener;
    }
    
    /**
     * Builds a synthetic ACTION_DOWN event for key code 4 (KEYCODE_BACK) and passes a null View,
     * so a registered handler must not rely on its view argument. With no handler registered this
     * returns false.
     */
    public boolean onAppListBackButton()
    {
    	boolean bResult = false;
        if (m_appListKeyListener != null)
        {
        	final int iBackButtonCode = 4;
            bResult = m_appListKeyListener.onKey(null, iBackButtonCode, new KeyEvent(KeyEvent.ACTION_DOWN, iBackButtonCode));
        }
        
        return bResult;
    }

    public boolean onFavListBackButton()
    {
    	boolean bResult = false;
        if (m_FavListKeyListener != null)
        {
        	final int iBackButtonCode = 4;
        	bResult = m_FavListKeyListener.onKey(null, iBackButtonCode, new KeyEvent(KeyEvent.ACTION_DOWN, iBackButtonCode));
        }
        
        return bResult;
    }
    
    public boolean onFeaturedListBackButton()
    {
    	boolean bResult = false;
    	if (m_FeaturedListKeyListener != null)
    	{
    		final int iBackButtonCode = 4;
    		bResult = m_FeaturedListKeyListener.onKey(null, iBackButtonCode, new KeyEvent(KeyEvent.ACTION_DOWN,iBackButtonCode));
    	}
    	
    	return bResult;
    }
    
    public void setExitListener(final ExitListener listener)
    {
    	m_exitListener = listener;
    }
    
    /**
     * Does nothing when no exit listener is set; the same holds for the other single-slot triggers
     * below.
     */
    public void exit()
    {
    	if (m_exitListener != null)
    	{
    		m_exitListener.exit();
    	}
    }
    
    public void setAppListRefresher(final AppListRefresher appListRefresher)
    {
    	m_appListRefresher = appListRefresher;
    }
    
    public void requestApplicationListRefresh()
    {
    	if (m_appListRefresher != null)
    	{
    		m_appListRefresher.refreshAppList();
    	}
    }
    
    public void onPreferencesChanged()
    {
    	if (m_preferencesChangedListener != null)
    	{
    		m_preferencesChangedListener.onPreferencesChanged();
    	}
    }
    
    public void setPreferencesChangedListener(final PreferencesChangedListener preferencesChangedListener)
    {
    	m_preferencesChangedListener = preferencesChangedListener;
    }
    
    public void setEditProfileListener(final EditProfileListenerInterface editProfileListener)
    {
    	m_editProfileListener = editProfileListener;
    }
    
    public void onEditProfileComplete()
    {
    	if (m_editProfileListener != null)
    	{
    		m_editProfileListener.onEditProfileComplete();
    	}
    }
    
    public void addPackageChangeListener(final PackageChangeListener listener)
    {
    	m_packageChangeListeners.add(listener);
    }
    
    public void removePackageChangeListener(final PackageChangeListener listener)
    {
    	m_packageChangeListeners.remove(listener);
    }
    
    /**
     * Each package event is sent to every package listener, in the order they were added.
     */
    public void packageAdded()
    {
    	for (final PackageChangeListener listener : m_packageChangeListeners)
    	{
    		listener.onPackageAdded();
    	}
    }
    
    public void packageInstallFailure()
    {
    	for (final PackageChangeListener listener : m_packageChangeListeners)
    	{
    		listener.onPackageInstallFailure();
    	}
    }

    public void packageRemoved()
    {
    	for (final PackageChangeListener listener : m_packageChangeListeners)
    	{
    		listener.onPackageRemoved();
    	}
    }

}
