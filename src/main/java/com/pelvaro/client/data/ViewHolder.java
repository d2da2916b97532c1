/*
 * Caches a row's name label, icon and offline overlay views.
 */
package com.pelvaro.client.data;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder
{
    TextView name;
    ImageView icon;
    ImageView offlineOverlay;
}
