/*
 * Keeps a list of permitted package names and the uids they resolve to through the PackageManager,
 * and answers whether a uid belongs to a permitted package. Names that do not resolve are dropped,
 * and the uid list is rebuilt from the remaining names whenever names are removed.
 */
package com.pelvaro.vpn.appdetector;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

//Stores allowed application list
public class AllowedApp
{
    private static final Logger Log = Logger.getLogger( AllowedApp.class.getName() );
    private ArrayList<String> mAllowedApp = new ArrayList<String>();
    private ArrayList<Integer> mAllowedUid = new ArrayList<Integer>();
    private PackageManager mPackageManager;

    /**
     * The caller's list is kept by reference, not copied, so unresolved names removed during
     * initialisation also vanish from it; a null list leaves the empty default.
     */
    public AllowedApp(final ArrayList<String> applist,Context con) {
        if (applist != null) {
            mAllowedApp = applist;
        }
        mPackageManager = con.getPackageManager();
        initAppDetector();
    }

    /**
     * Appends uids without clearing first, so callers must clear mAllowedUid before running it
     * again, as removeApps does. Names that are not installed are removed through the iterator,
     * which avoids a concurrent modification error.
     */
    protected synchronized void initAppDetector()
    {
        Iterator<String> iter = mAllowedApp.iterator();

        // Get uids from application names
        while (iter.hasNext())
        {
            String appName = iter.next();
            try
            {
                ApplicationInfo ai = mPackageManager.getApplicationInfo(appName,0);
                mAllowedUid.add(Integer.valueOf(ai.uid));
            }
            catch (android.content.pm.PackageManager.NameNotFoundException e)
            {
                // Remove the not found entry
                Log.info("App not found - 1" + appName);
                iter.remove();
            }
        }

    }

    //Searches uid in collection of allowed uids
    public synchronized int checkUid(final int uid)
    {
        // Returns 1 on a match and 0 otherwise; several packages may share one uid, and any of
        // them still matches.
        for (int allowedUid : mAllowedUid)
        {
            if (uid == allowedUid)
            {
                return 1;
            }
        }
        Log.info("not allowed " + uid);
        return 0;
    }

    public synchronized void addApps(final ArrayList<String> appList)
    {
        for (String app:appList)
        {
            // Names already listed are skipped. A name is added only after its uid resolves, so an
            // unresolved name leaves both lists untouched.
            if (!mAllowedApp.contains(app))
            {
                try
                {
                    ApplicationInfo ai = mPackageManager.getApplicationInfo(app,0);
                    mAllowedUid.add(Integer.valueOf(ai.uid));
                    mAllowedApp.add(app);
                }
                catch (android.content.pm.PackageManager.NameNotFoundException e)
                {
                    Log.info("App not found - 2 " + app);
                }
            }
        }
    }

    public synchronized void removeApps(final ArrayList<String> appList)
    {
        mAllowedApp.removeAll(appList);
        // Uids are not tied to names, so after names are removed the uid list is rebuilt from
        // scratch from the remaining ones.
        mAllowedUid.clear();
        initAppDetector();
    }

}
