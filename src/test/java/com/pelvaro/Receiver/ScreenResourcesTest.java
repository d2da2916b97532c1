package com.pelvaro.Receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.test.core.app.ApplicationProvider;

import com.pelvaro.client.gui.ConnectionPropertiesDialog;
import com.pelvaro.client.pnagent.activities.AboutDialogPreference;

import databinding.CoordinatorBinding;
import databinding.DetailPanelBinding;
import databinding.ItemCardBinding;
import databinding.ListItemBinding;
import databinding.RecyclerBinding;
import databinding.RecyclerListBinding;
import databinding.SettingsFormBinding;
import databinding.SettingsScrollBinding;
import databinding.WebViewBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screens' layouts and the resources that the code holds as numbers, as aapt builds them from src/main/res. */
@RunWith(RobolectricTestRunner.class)
public class ScreenResourcesTest {

    private final Context context = new ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.AppTheme);
    private final LayoutInflater inflater = LayoutInflater.from(context);

    /** Each binding's own bind() looks up every child by id and casts it; a missing or wrong view throws. */
    @Test
    public void screensInflateAndFindEveryViewTheirCodeLooksUp() {
        assertNotNull(CoordinatorBinding.inflate(inflater, null, false).container);
        assertNotNull(DetailPanelBinding.inflate(inflater, null, false).thirdValue);
        assertNotNull(ItemCardBinding.inflate(inflater, null, false).actionButton);
        assertNotNull(ListItemBinding.inflate(inflater, null, false).recyclerView);
        assertNotNull(RecyclerBinding.inflate(inflater, null, false).recyclerView);
        assertNotNull(RecyclerListBinding.inflate(inflater, null, false).getRoot());
        assertNotNull(SettingsFormBinding.inflate(inflater).contentLayout);
        assertNotNull(SettingsScrollBinding.inflate(inflater, null, false).spinner);
        assertNotNull(WebViewBinding.inflate(inflater, null, false).webView);

        class Properties extends ConnectionPropertiesDialog {
            Properties() {
                super(context, null);
            }

            View dialogView() {
                return onCreateDialogView();
            }
        }
        Properties properties = new Properties();
        properties.setServerAddresss("store.example");
        properties.setCgp(true);
        View view = properties.dialogView();
        assertEquals("store.example", ((TextView) view.findViewById(R.id.serverAddress)).getText().toString());
        assertEquals(context.getString(R.string.cgpEnabled), ((TextView) view.findViewById(R.id.srEnabled)).getText().toString());

        class About extends AboutDialogPreference {
            About() {
                super(context, null);
            }

            View dialogView() {
                return onCreateDialogView();
            }
        }
        View about = new About().dialogView();
        assertEquals(context.getString(R.string.copyRightDesc), ((TextView) about.findViewById(R.id.copyRightDesc)).getText().toString());
    }

    /** public.xml pins these numbers: the sign-in dialog inflates its card by number and finds its parts by number. */
    @Test
    public void numbersTheCodeHoldsNameResourcesOfTheirType() {
        Resources res = context.getResources();
        assertEquals("string", res.getResourceTypeName(themes.ThemeStyleIds.themeStyleSeven));
        assertTrue(context.getString(themes.ThemeStyleIds.themeStyleFour, "Keys").contains("Keys"));
        assertEquals("string", res.getResourceTypeName(app.resources.ResourceIds.resIdx));
        assertEquals("layout", res.getResourceTypeName(com.pelvaro.udtlibrary.LayoutIds.contentLayoutId));
        assertEquals("style", res.getResourceTypeName(citrix.auth.api.StyleIds.styleId02));
        assertEquals("drawable", res.getResourceTypeName(citrix.auth.api.DrawableIds.drawableId01));
        res.getColor(citrix.auth.api.ColorIds.colorId02, null);
        res.getDimension(citrix.auth.api.DimenIds.dimenId02);

        ScrollView card = (ScrollView) inflater.inflate(citrix.auth.api.StringIds.stringId01, null);
        CardView cardView = card.findViewById(citrix.auth.api.ViewIds.viewId16);
        LinearLayout content = cardView.findViewById(citrix.auth.api.ViewIds.viewId17);
        assertTrue(content.getChildCount() >= 2);
        Toolbar toolbar = card.findViewById(citrix.auth.api.ViewIds.viewId18);
        toolbar.setTitle(citrix.auth.api.TextIds.textId03);
        View link = inflater.inflate(citrix.auth.api.StringIds.stringId16, null);
        assertNotNull(link.findViewById(citrix.auth.api.ViewIds.viewId01));
        View label = inflater.inflate(citrix.auth.api.StringIds.stringId19, null);
        assertNotNull(label.findViewById(citrix.auth.api.ViewIds.viewId02));
    }
}
