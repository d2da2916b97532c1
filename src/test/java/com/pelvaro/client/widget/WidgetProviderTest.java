/*
 * Places a favourites widget with Robolectric's AppWidgetManager shadow and follows the update
 * through WidgetProvider and its UpdateService. The manager's service is replaced by a proxy that
 * keeps the RemoteViews pushed for this provider. The test then inflates those views to check the
 * status text and the search box click.
 */
package com.pelvaro.client.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.android.internal.appwidget.IAppWidgetService;
import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.search.ReceiverSearchActivity;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The favourites widget that the home screen places is refreshed through its own provider and update service. */
@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

    @Test
    public void placedWidgetShowsTheNoFavouritesStatusWithASearchBoxThatOpensTheSearch() {
        Application context = ApplicationProvider.getApplicationContext();
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName());
        // The manifest must route the update broadcast to WidgetProvider.
        assertEquals(WidgetProvider.class.getName(),
                context.getPackageManager().queryBroadcastReceivers(update, 0).get(0).activityInfo.name);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        AtomicReference<RemoteViews> shown = new AtomicReference<>();
        // Every call on the proxy returns null; it only keeps the RemoteViews argument of
        // updateAppWidgetProvider calls made for WidgetProvider's component.
        ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IAppWidgetService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("updateAppWidgetProvider")
                            && new ComponentName(context, WidgetProvider.class).equals(args[0])) {
                        shown.set((RemoteViews) args[1]);
                    }
                    return null;
                }));
        // Creating the widget runs the provider's update, which starts UpdateService rather than
        // pushing views itself.
        shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widgetlayoutstatus);

        Intent start = shadowOf(context).getNextStartedService();
        assertEquals(new ComponentName(context, WidgetProvider.UpdateService.class), start.getComponent());
        // Runs the service on the test thread; its start command pushes the views the proxy
        // captures.
        Robolectric.buildService(WidgetProvider.UpdateService.class, start).create().startCommand(0, 1);

        // shown is still null here, and this line throws NullPointerException, if the service
        // pushed no views for this provider. apply inflates the RemoteViews into a real view tree.
        View view = shown.get().apply(context, null);
        assertEquals(context.getString(com.pelvaro.Receiver.R.string.noFavoritesWidgetText),
                ((TextView) view.findViewById(R.id.favoriteStatus)).getText().toString());
        // Clicking the box must start ReceiverSearchActivity.
        view.findViewById(R.id.searchFavoritesTextBox).performClick();
        assertEquals(ReceiverSearchActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }
}
