package com.pelvaro.client.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Receiver.ui.activities.WelcomeActivity;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.search.ReceiverSearchActivity;

import java.util.ArrayList;

/**
 * 
 * Provider for the favorites application widget on the Android home screen.
 * User interaction with the widget arrives here as broadcast intents, which are
 * forwarded to the UpdateService.
 *
 */
public class WidgetProvider extends AppWidgetProvider
{

    public static final String NEXT = "com.pelvaro.Receiver.appwidget.NEXT";
    public static final String PREV = "com.pelvaro.Receiver.appwidget.PREV";
    public static final String LAUNCH = "com.pelvaro.Receiver.appwidget.LAUNCH";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // One start request per widget id; the service rebuilds one view for all widgets, so the
        // extra starts only repeat the same refresh. An empty id array starts nothing.
        for (int i = 0, N = appWidgetIds.length; i < N; i++)
        {            
            context.startService(new Intent(context, UpdateService.class));
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (NEXT.equals(intent.getAction()))
        {
            Intent nextIntent = new Intent(context, UpdateService.class);
            // The service tests only for the presence of the extra, so the value is ignored.
            nextIntent.putExtra(NEXT, -1);  // send a -1, not used
            context.startService(nextIntent);
        }
        else if (PREV.equals(intent.getAction()))
        {
            Intent prevIntent = new Intent(context, UpdateService.class);
            prevIntent.putExtra(PREV, -1);  // send a -1, not used
            context.startService(prevIntent);
        }
        else if (LAUNCH.equals(intent.getAction()))
        {
            // The launch is routed through the UpdateService so that the app is started
            // from the service's context.
            Intent launchIntent = new Intent(context, UpdateService.class);
            launchIntent.putExtra(LAUNCH, -1);  // send a -1, not used
            context.startService(launchIntent);
        }
        else
        {
            // Other actions, including the system's update broadcast, must reach the base class so
            // that onUpdate still gets called.
            super.onReceive(context, intent);
        }
    }

    /**
     * This service updates the favorites widget during initialization and on scroll
     * requests, and launches the currently shown favorite app on request.
     */
    public static class UpdateService extends android.app.Service
    {
        /**
         * May go out of range after NEXT or PREV; buildWidgetUi wraps it back into the list before
         * use. The launch path checks the range itself.
         */
        private int m_currentFavoriteIndex;
        /**
         * Filled by readFavoritesFromDatabase and read back by launchCurrentFavorite, so it must
         * match the favorite currently shown.
         */
        private ArrayList<FavoriteEntity> m_favorites;

        public UpdateService()
        {
            super();
            m_favorites = new ArrayList<FavoriteEntity>();
        }

        @Override
        public IBinder onBind(Intent intent) {
            // we do not support binding, always return null
            return null;
        }

        /**
         * This method is called when another component (activity/service) launches an
         * intent for purposes such as to start us or launch an app. The intent is
         * enqueued via startService() and will 'eventually' reach this method.
         */
        @Override
        public int onStartCommand (Intent intent, int flags, int startId)
        {
            // A null intent, as on a sticky restart, makes handleIntent do nothing, so the widget
            // keeps its last view.
            handleIntent(intent);

            // Sticky, so that the system restarts the service if it is killed
            return Service.START_STICKY;
        }

        /**
         * This callback for our service was used when onStartCommand was not present, i.e.,
         * minSdkVersion less than API level 5.
         */
        @Override
        public void onStart(Intent intent, int startId)
        {
            handleIntent(intent);
        }

        /**
         * The handler for incoming intents.
         * If the Service started does not contain any of the extra values we look for such as
         * NEXT/PREV/LAUNCH, we will assume that we need to start up and populate our data set
         * and update the application widget.
         * @param intent the intent which contains extra values we'll expect
         */
        private void handleIntent(Intent intent)
        {
            if (intent != null)
            {
                // we received a request from the UI to scroll to the next item 
                if (intent.hasExtra(NEXT))
                {
                    // go to next favorite
                    m_currentFavoriteIndex++;
                    updateWidgetView();
                }
                else if (intent.hasExtra(PREV))
                {
                    // go to previous favorite
                    m_currentFavoriteIndex--;
                    updateWidgetView();
                }
                else if (intent.hasExtra(LAUNCH))
                {
                    // launch the app that is currently mentioned
                    launchCurrentFavorite();
                }
                else
                {
                    // start-up and update
                    m_currentFavoriteIndex = 0;
                    // buildWidgetUi also reads the database, so this start-up path loads the
                    // favorites twice.
                    readFavoritesFromDatabase();
                    updateWidgetView();
                }
            }
        }

        private void updateWidgetView()
        {
            // Build the widget update
            RemoteViews updateViews = buildWidgetUi(UpdateService.this);

            // Push update for this widget to the home screen
            ComponentName thisWidget = new ComponentName(this, WidgetProvider.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            // Updating by component name pushes the same view to every instance of this widget.
            manager.updateAppWidget(thisWidget, updateViews);
        }

        /**
         * Reads all the favorites from the profile database and populates our internal data set
         * with them, including their names and icon images.
         */
        private void readFavoritesFromDatabase()
        {
            // favorites of all profiles are shown
            ProfileDatabase db = ProfileDatabase.obtainProfileDatabase(UpdateService.this);

            // If the database cannot be obtained the old list is kept, so the widget shows stale
            // favorites rather than none.
            if (db != null)
            {
                m_favorites.clear();
                Cursor favoritesCursor = db.getAllFavoritesForAllProfiles();

                if (favoritesCursor.moveToFirst())
                {
                    // The cursor is advanced at the end of each pass; a favorite whose profile row
                    // is missing is skipped, so list positions need not match cursor rows.
                    for (int i = 0; i < favoritesCursor.getCount(); i++)
                    {
                        int appRowId = favoritesCursor.getInt(favoritesCursor.getColumnIndex("_id"));
                        int profileId = favoritesCursor.getInt(favoritesCursor.getColumnIndex("ProfileId"));

                        // get the store/server name from the favorite's profile
                        Cursor profileCursor = db.getProfile(profileId);

                        if (profileCursor.moveToFirst())
                        {
                            String storeName = profileCursor.getString(profileCursor.getColumnIndex("profileName"));
                            String appName = favoritesCursor.getString(
                                    favoritesCursor.getColumnIndex("fName"));
                            byte[] appIcon = favoritesCursor.getBlob(favoritesCursor.getColumnIndex("icon"));
                            Bitmap bitmap;

                            // A stored blob that fails to decode gives a null bitmap, which
                            // buildWidgetUi handles by not setting the image.
                            if (appIcon == null)
                            {
                                // no icon stored for this app -- use the default app icon
                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
                            }
                            else
                            {
                                // we have a stored image
                                bitmap = BitmapFactory.decodeByteArray(appIcon, 0, appIcon.length);
                            }

                            m_favorites.add(new FavoriteEntity(appRowId, appName, storeName, bitmap));
                        }

                        // Closed whether or not the profile was found.
                        profileCursor.close();
                        favoritesCursor.moveToNext();
                    }
                }

                favoritesCursor.close();
                // Released only after both cursors are closed.
                ProfileDatabase.releaseProfileDatabase(db);
            }
        }

        /**
         * This is called when the LAUNCH request is made from the application widget. This
         * is called from this service so that the Intent can be launched with a proper Context.
         */
        private void launchCurrentFavorite()
        {
            boolean bLaunched = false;

            if (m_favorites != null)
            {
                // Guards against a LAUNCH that arrives before start-up loaded the list or after
                // favorites were removed.
                if (m_currentFavoriteIndex >= 0 && m_currentFavoriteIndex < m_favorites.size()) {
                    Intent startAppIntent = m_favorites.get(m_currentFavoriteIndex).getLaunchIntent(UpdateService.this);
                    startActivity(startAppIntent);
                    bLaunched = true;
                }
            }

            if (!bLaunched)
            {
                displayFavoriteNotLaunchedError();
            }
        }

        /**
         * Lets the user know that for some reason, we were unable to launch the app that they
         * invoked a launch for, from the UI.
         */
        private void displayFavoriteNotLaunchedError()
        {
            String notFoundStr = getResources().getString(com.pelvaro.Receiver.R.string.AppLauchFailureMessage);
            Toast toast = Toast.makeText(UpdateService.this, notFoundStr, Toast.LENGTH_LONG);
            toast.show();
        }

        /**
         * Builds the widget views for the current favorite, or a status view if there are none.
         */
        private RemoteViews buildWidgetUi(Context context)
        {
            // Both branches assign this, so null is never returned.
            RemoteViews updateViews = null;

            // refresh the data set before building the views
            readFavoritesFromDatabase();

            int favoriteCount = m_favorites.size();

            if (favoriteCount > 0)
            {
                // Wrap-around scrolling: with 3 favorites, NEXT from index 2 gives 3, reset to 0;
                // PREV from 0 gives -1, set to 2.
                if (m_currentFavoriteIndex >= favoriteCount)
                {
                    m_currentFavoriteIndex = 0;
                }

                if (m_currentFavoriteIndex < 0)
                {
                    m_currentFavoriteIndex = (favoriteCount - 1);
                }

                updateViews = new RemoteViews(context.getPackageName(), R.layout.widgetlayout);
                updateViews.setTextViewText(R.id.appName, m_favorites.get(m_currentFavoriteIndex).getAppName());

                Bitmap icon = m_favorites.get(m_currentFavoriteIndex).getIcon();

                // Without an icon, whatever image the layout already has is left in place.
                if (icon != null)
                {
                    updateViews.setImageViewBitmap(R.id.appicon, icon);
                }

                updateViews.setTextViewText(R.id.storeName, m_favorites.get(m_currentFavoriteIndex).getStoreName());

                Intent next = new Intent(this, WidgetProvider.class);
                next.setAction(NEXT);
                // NEXT, PREV and LAUNCH share request code 0 but differ in action, so each gets
                // its own PendingIntent rather than reusing another's.
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, next, PendingIntent.FLAG_IMMUTABLE);
                updateViews.setOnClickPendingIntent(R.id.scrollFavNext, pi);

                Intent prev = new Intent(this, WidgetProvider.class);
                prev.setAction(PREV);
                pi = PendingIntent.getBroadcast(context, 0, prev, PendingIntent.FLAG_IMMUTABLE);
                updateViews.setOnClickPendingIntent(R.id.scrollFavPrev, pi);
                
                // The Intent will start the WelcomeScreen
                Intent startReceiverIntent = new Intent(this, WelcomeActivity.class);
                pi = PendingIntent.getActivity(context, 0, startReceiverIntent, PendingIntent.FLAG_IMMUTABLE);

                // Bind the click intent to the Receiver icon on the application widget
                updateViews.setOnClickPendingIntent(R.id.cricon, pi);
                
                // Launch the app when the user clicks on the favorite icon as well as the app name
                Intent launch = new Intent(this, WidgetProvider.class);
                launch.setAction(LAUNCH);
                pi = PendingIntent.getBroadcast(context, 0, launch, PendingIntent.FLAG_IMMUTABLE);                

                // The broadcast carries no index; the service launches whatever favorite it holds
                // as current when it arrives.
                updateViews.setOnClickPendingIntent(R.id.appicon, pi);
                updateViews.setOnClickPendingIntent(R.id.appnamestorenamelayout, pi);

                Intent favSearchIntent = new Intent(this, ReceiverSearchActivity.class);
                pi = PendingIntent.getActivity(context, 0, favSearchIntent, PendingIntent.FLAG_IMMUTABLE);

                // Bind the intent to launch the search activity when a user taps the
                // search box on the UI
                updateViews.setOnClickPendingIntent(R.id.searchFavoritesTextBox, pi);
            }
            else
            {
                // there are no favorites, display the status layout
                updateViews = new RemoteViews(context.getPackageName(), R.layout.widgetlayoutstatus);
                String noFavoritesString = context.getResources().getString(com.pelvaro.Receiver.R.string.noFavoritesWidgetText);
                updateViews.setTextViewText(R.id.favoriteStatus, noFavoritesString);

                // The Intent will start the WelcomeScreen
                Intent startReceiverIntent = new Intent(this, WelcomeActivity.class);
                PendingIntent pi = PendingIntent.getActivity(context, 0, startReceiverIntent, PendingIntent.FLAG_IMMUTABLE);

                // Bind the click intent to the Receiver icon on the application widget
                updateViews.setOnClickPendingIntent(R.id.cricon, pi);

                Intent favSearchIntent = new Intent(this, ReceiverSearchActivity.class);
                pi = PendingIntent.getActivity(context, 0, favSearchIntent, PendingIntent.FLAG_IMMUTABLE);

                // Bind the intent to launch the search activity when a user taps the
                // search box on the UI
                updateViews.setOnClickPendingIntent(R.id.searchFavoritesTextBox, pi);
            }

            return updateViews;
        }
    }

    /**
     * Call this whenever the underlying data-set of favorites is changed, that is on a
     * refresh, if the changes are to be reflected in the Favorites widget.
     */
    public static void updateFavoriteWidget(Context context)
    {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName favoriteWidget = new ComponentName(context, WidgetProvider.class);
        int[] ids = manager.getAppWidgetIds(favoriteWidget);

        // Runs onUpdate directly, without a broadcast, to start the update service once per placed
        // widget.
        new WidgetProvider().onUpdate(context, manager, ids);
    }
}
