package com.pelvaro.client.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.search.ReceiverSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The favourites widget the home screen places is refreshed through its own provider and update service. */
@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

    @Test
    public void placedWidgetShowsTheNoFavouritesStatusWithASearchBoxThatOpensTheSearch() {
        Context context = ApplicationProvider.getApplicationContext();
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName());
        assertEquals(WidgetProvider.class.getName(),
                context.getPackageManager().queryBroadcastReceivers(update, 0).get(0).activityInfo.name);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widgetlayoutstatus);

        WidgetProvider.updateFavoriteWidget(context);
        Intent start = shadowOf((android.app.Application) context).getNextStartedService();
        assertEquals(new ComponentName(context, WidgetProvider.UpdateService.class), start.getComponent());
        Robolectric.buildService(WidgetProvider.UpdateService.class, start).create().startCommand(0, 1);

        View view = widgets.getViewFor(id);
        assertEquals(context.getString(com.pelvaro.Receiver.R.string.noFavoritesWidgetText),
                ((TextView) view.findViewById(R.id.favoriteStatus)).getText().toString());
        view.findViewById(R.id.searchFavoritesTextBox).performClick();
        assertEquals(ReceiverSearchActivity.class.getName(),
                shadowOf((android.app.Application) context).getNextStartedActivity().getComponent().getClassName());
    }
}
