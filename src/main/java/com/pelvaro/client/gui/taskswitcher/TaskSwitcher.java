/*
 * Drives an on-screen strip of window icons for choosing among remote windows. show asks the
 * callbacks for a map of host window IDs to icons and copies its keys into m_hostIdArray through
 * setIconHashTable. It then installs IconImageAdapter, whose positions index that array. The
 * selection and click listeners and the key handlers map a gallery position back to a host ID and
 * report it through the callbacks. Until setTaskSwitcherCallbacks is called, a do-nothing callback
 * set returns no windows, so show displays nothing.
 */
package com.pelvaro.client.gui.taskswitcher;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.module.vd.twi.callbacks.SeamlessVDCallbacks;
import com.pelvaro.client.module.vd.twi.callbacks.TaskSwitcherActivityCallbacks;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class TaskSwitcher implements TaskSwitcherActivityCallbacks
{
    private Gallery m_gallery;
    private LinearLayout m_layout;
    private TextView m_textView;
    /**
     * Icon map from the last show, which the adapter reads for each entry together with
     * m_hostIdArray.
     */
    private Hashtable<Integer, Bitmap> m_iconHashTable;
    /**
     * Host window IDs in the map's iteration order, so gallery position i shows the window whose
     * ID is m_hostIdArray[i].
     */
    private int[] m_hostIdArray;
    private Activity m_activity;
    private SeamlessVDCallbacks m_callbacks;
    private LayoutInflater m_layoutInflater;
    private DisplayMetrics m_displayMetrics;
    /**
     * Icon edge length in physical pixels, fixed at construction from the 48-unit size and the
     * display density.
     */
    private int m_galleryBitmapSizePixels;

    /**
     * Serves both as the no-match result of setIconHashTable and as the foreground window ID
     * returned by the empty callbacks.
     */
    private static final int UNKNOWN_FRONT_WINDOW_INDEX=-1;
    /**
     * Width of one gallery entry in density-independent units, used only to estimate the strip's
     * total width in show.
     */
    private static final int WIDTH_GALLERY_ENTRY = 90;
    private static final int GALLERY_BITMAP_SIZE = 48;
    
    /**
     * Rebuilds the ID array from the map and returns the foreground window's position, or -1 if no
     * key matches it. For example, keys 7, 3 and 9 iterated as 9, 7, 3 with foreground 7 give the
     * array [9, 7, 3] and the result 1.
     */
    public int setIconHashTable(Hashtable<Integer, Bitmap> iconHashTable)
    {
        m_iconHashTable = iconHashTable;

        Set<Map.Entry<Integer, Bitmap>> set = m_iconHashTable.entrySet();
        m_hostIdArray = new int[set.size()];

        int i = 0;
        int result = UNKNOWN_FRONT_WINDOW_INDEX;

        // Fetched once before the loop, so every key is compared with the same foreground ID.
        int frontWin = m_callbacks.getForegroundWindow();

        for (Map.Entry<Integer, Bitmap> entry : set)
        {
            m_hostIdArray[i] = entry.getKey().intValue();
            // Check to see if the entry we're looking at refers to the front most window.
            // If it does, remember where we found it in the array so we can start the
            // Gallery of items with that item selected.
            if (frontWin == m_hostIdArray[i])
            {
                result = i;
            }
            i++;
        }
        return result;
    }

    public void handleLeftKey()
    {
        // At position 0 nothing happens, so the selection doesn't wrap around.
        int curSel = m_gallery.getSelectedItemPosition();

        if (curSel > 0)
            m_gallery.setSelection(curSel - 1);
    }

    public void handleRightKey()
    {
        int curSel = m_gallery.getSelectedItemPosition();

        // At the adapter's last entry the selection stays where it is.
        if (curSel < (m_gallery.getCount() - 1))
            m_gallery.setSelection(curSel + 1);
    }

    public void handleCenterKey()
    {
        // Needs show to have filled the gallery first, because the selected position indexes
        // m_hostIdArray. Confirming then closes the switcher, the same as tapping an item.
        m_callbacks.onWindowSelected(m_hostIdArray[m_gallery.getSelectedItemPosition()]);
        m_layout.setVisibility(View.GONE);
    }


    public TaskSwitcher(Activity activity, LinearLayout taskSwitcherLayout)
    {
        // Set values
        m_activity = activity;
        m_layout = taskSwitcherLayout;
        m_gallery = (Gallery) activity.findViewById(R.id.taskgallery);
        m_textView = (TextView) activity.findViewById(R.id.textWinTitle);
        m_layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(m_displayMetrics);
        // Calculate the gallery bitmap size
        m_galleryBitmapSizePixels = (int) (GALLERY_BITMAP_SIZE * m_displayMetrics.density);

        m_gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView parent, View v, int position, long id)
            {
                // The position equals the index into m_hostIdArray because IconImageAdapter serves
                // its entries in that order.
                int hostId = m_hostIdArray[position];
                String windowTitle = m_callbacks.getWindowTitle(hostId);
                m_textView.setText(windowTitle);
                BaseAdapter adapter = (BaseAdapter)m_gallery.getAdapter();
                // Refreshing the adapter makes getView redraw the entries, so only the newly
                // selected one gets the highlight background.
                adapter.notifyDataSetChanged();
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
                m_textView.setText("");
            }
        });

        m_gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView parent, View v, int position, long id)
            {
                int hostId = m_hostIdArray[position];
                m_callbacks.onWindowSelected(hostId);
                m_layout.setVisibility(View.GONE);
            }
        });

        // A placeholder callback set lets show and getWindowCount call m_callbacks before real
        // callbacks are supplied.
        m_callbacks = createEmptyCallback();
    }

    private SeamlessVDCallbacks createEmptyCallback()
    {
        SeamlessVDCallbacks cb = new SeamlessVDCallbacks()
        {
            public void onWindowSelected(int hostid)
            {
            }

            public String getWindowTitle(int hostId)
            {
                return "";
            }

            public Hashtable<Integer, Bitmap> getWindowList()
            {
                return null;
            }

            public int getForegroundWindow()
            {
                return UNKNOWN_FRONT_WINDOW_INDEX;
            }
        };

        return cb;
    }

    public void setTaskSwitcherCallbacks(SeamlessVDCallbacks callbacks)
    {
        m_callbacks = callbacks;
    }

    public boolean isShowing()
    {
        return m_layout.isShown();
    }

    public void show()
    {
        // A null or empty map leaves the layout unchanged, so nothing is shown.
        Hashtable<Integer, Bitmap> iconMap = m_callbacks.getWindowList();
        if (iconMap != null && iconMap.size() > 0)
        {
            BaseAdapter iconAdapter = new IconImageAdapter();
            // The ID array is rebuilt before the adapter is attached, because the adapter's
            // getCount and getView read it.
            int selPos = setIconHashTable(iconMap);
            m_gallery.setAdapter(iconAdapter);
            if (selPos == UNKNOWN_FRONT_WINDOW_INDEX)
            {
                // In the case of not knowing which item in the gallery we want to have selected
                // we want to start out with an item in the middle of the list.
                double middle = Math.ceil((iconMap.size() / 2.0F));
                // With no known foreground window the middle entry is chosen. For 5 windows,
                // ceil(2.5) = 3 gives position 2; for 4 windows, ceil(2.0) = 2 gives position 1.
                selPos = (int) (middle - 1);
            }
            m_gallery.setSelection(selPos);

            // Estimated strip width in pixels; for example, 6 windows at density 2 give 6 * 2 * 90
            // = 1080.
            int galleryWidth = (int) (m_hostIdArray.length * m_displayMetrics.density * WIDTH_GALLERY_ENTRY);

            // We assume we are going to set the textview width and layout width to half the
            // screen width. However, it may be appropriate to stretch it to 75 percent of screen
            // width
            Activity activity = m_activity;
            // The metrics are re-read on each show, so the widths use the current display size.
            activity.getWindowManager().getDefaultDisplay().getMetrics(m_displayMetrics);
            int halfScreenWidth = (int)(m_displayMetrics.widthPixels / 2);
            int newWidth = (int)(m_displayMetrics.widthPixels * 0.75);

            // This code looks to see if the default seems to work out, if not correct
            if (galleryWidth > halfScreenWidth)
            {
                // The wider value is used only when the estimated strip is wider than half the
                // screen. On a 1280-pixel screen, 1080 > 640, so the width becomes 960.
                halfScreenWidth = newWidth;
            }

            // The title and the layout get the same width, so the title spans the strip.
            m_textView.setWidth(halfScreenWidth);
            m_layout.setMinimumWidth(halfScreenWidth);
            m_layout.setVisibility(View.VISIBLE);
        }
    }

    public void hide()
    {
        m_layout.setVisibility(View.GONE);
    }

    /**
     * Counts windows from a fresh callback query, not from the map stored by show, so the result
     * can differ from the gallery's count.
     */
    public int getWindowCount()
    {
        Hashtable<Integer, Bitmap> iconHT = m_callbacks.getWindowList();
        if (iconHT != null)
            return iconHT.size();
        else
            return 0;
    }

    /**
     * Serves one ImageView per host ID in m_hostIdArray order and draws each icon from
     * m_iconHashTable.
     */
    private class IconImageAdapter extends BaseAdapter
    {

        public int getCount()
        {
            return m_hostIdArray.length;
        }

        public Object getItem(int pos)
        {
            // Entries are found by position through m_hostIdArray, so no item object is returned.
            return null;
        }

        public long getItemId(int pos)
        {
            return pos;
        }

        public View getView(int pos, View convertView, ViewGroup parent)
        {
            ImageView view = null;

            // A recycled view is reused, and only its image and background are replaced.
            if (convertView == null)
            {
                view = (ImageView) m_layoutInflater.inflate(R.layout.taskswitchentry, parent, false);
            }
            else
            {
                view = (ImageView)convertView;
            }
            // Every ID in the array came from the map's keys, so this lookup reads the bitmap
            // stored when show ran.
            Bitmap b = m_iconHashTable.get(m_hostIdArray[pos]);
            // An icon of any other size is scaled to the square pixel size on each call; for
            // example, a 32x32 icon at density 1.5 becomes 72x72.
            if (b.getWidth() != m_galleryBitmapSizePixels || b.getHeight() != m_galleryBitmapSizePixels)
            {
                b = Bitmap.createScaledBitmap(b, m_galleryBitmapSizePixels, m_galleryBitmapSizePixels, true);
            }
            BitmapDrawable drawable = DrawableCreator.createBitmapDrawable(b, m_activity);
            drawable.setFilterBitmap(true);
            view.setImageDrawable(drawable);
            // The highlight follows the gallery's current selection, which is why onItemSelected
            // refreshes the adapter.
            if (pos == m_gallery.getSelectedItemPosition())
            {
                view.setBackgroundResource(R.color.selectedtaskswitchercolor);
            }
            else
            {
                // Resource 0 clears the background, removing a highlight left on a recycled view.
                view.setBackgroundResource(0);
            }

            return view;
        }
    }

}
