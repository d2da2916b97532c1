package com.pelvaro.client.module.vd.twi.client

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import app.analytics.AnalyticsTracker
import app.resources.ViewIds
import com.pelvaro.client.module.vd.twi.client.appswitcher.AppSwitcherActivity
import com.pelvaro.util.LogFacade

object TwiClientUIHelper {
    /**
     * force update UI manually
     */
    private fun forceUpdateUI(view: View?, m_inSessionLayout: View?) {
        // Either layout may be absent; each one present is redrawn on its own.
        if (m_inSessionLayout != null) {
            m_inSessionLayout.invalidate()
        }
        if (view != null) {
            view.invalidate()
        }
    }

    /**
     * Hide the app switcher icon in the in-session menu.
     */
    fun disableAppSwitcher(view: View, m_inSessionLayout: View?) {
        val appSwitcher = view.findViewById<RelativeLayout>(ViewIds.appSwitcherButton)
        // The menu may not contain the button; the log and redraw still run.
        if (appSwitcher != null) {
            appSwitcher.visibility = View.GONE
        }
        LogFacade.logInfo("AppSwitcherFeature", "App switcher feature disabled: Button hidden from the in-session menu.")

        forceUpdateUI(view, m_inSessionLayout)
    }


    /**
     * Reveal the app switcher icon in the in-session menu.
     */
    fun enableAppSwitcher(view: View, m_inSessionLayout: View?) {
        val appSwitcher = view.findViewById<RelativeLayout>(ViewIds.appSwitcherButton)
        if (appSwitcher != null) {
            appSwitcher.visibility = View.VISIBLE
        }
        LogFacade.logInfo("AppSwitcherFeature", "App switcher feature enabled: Button displayed in the in-session menu.")

        forceUpdateUI(view, m_inSessionLayout)
        view.invalidate()
    }

    /**
     * Read and display app switcher list view fullscreen
     *
     * @param context The context from which mask layer activity is launched
     */
    fun loadAppSwitcherMaskLayer(context: Context) {
        val intent = Intent(context, AppSwitcherActivity::class.java)
        // The click is tracked before the activity starts, so it is counted even if the launch
        // fails.
        sendAppSwitcherAnalyticsEvent()
        context.startActivity(intent)
    }

    /**
     * Send Analytics data on App Switcher button click
     */
    fun sendAppSwitcherAnalyticsEvent() {
        val analyticsMap: MutableMap<String, String> = HashMap<String, String>()
        analyticsMap["Button_Name"] = "App_Switcher"
        AnalyticsTracker.getInstance().trackEvent(
            "Click_Toolbar_Button",
            analyticsMap
        )
    }
}
