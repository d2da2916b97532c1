/*
 * Keeps process-wide inspect state and helpers in one singleton. The ready and cloud flags are
 * nullable, so null means never set; isReady turns null into false, while getReady and getCloud
 * return the raw value. The resource name and icon path come from the "CalraNiaData" shared
 * preferences of the session manager's context. disconnectSession hands its work to a posted UI
 * action that tells shown inspect views to dismiss before the session is disconnected.
 */
package app.inspect

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.pelvaro.client.sessionmanager.SessionManager
import com.pelvaro.common.uihdx.util.PlatformUtils
import com.pelvaro.hdx.client.ActivityHolder
import com.pelvaro.hdx.client.capability.DeviceEdgeCase
import com.pelvaro.hdx.client.gui.UiServiceConnector
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController
import com.pelvaro.util.LogFacade
import androidx.fragment.app.FragmentActivity
import app.calrania.CalraNiaListener
import session.GuiSessionGate

object DeviceType {


    /**
     * Stays null until setReady is called, so callers that must tell "unset" apart from false use
     * getReady instead of isReady.
     */
    private var ready: Boolean? = null

    @JvmStatic
    fun getReady(): Boolean?{
        return ready
    }
    @JvmStatic
    fun getCloud(): Boolean?{
        return cloud
    }
    @JvmStatic
    fun isReady(): Boolean{
        return ready?: false
    }
    @JvmStatic
    fun setReady(ready: Boolean?){
        this.ready = ready
    }




    @JvmStatic
    fun setStoreType(isCloud: Boolean) {

        LogFacade.logError("CalraNiaHDXUtil", "setStoreType() called with isCloud: $isCloud")
        cloud = isCloud
        storeTypeOverride = null // clear any override
    }
    private var cloud: Boolean? = null
    private var storeTypeOverride: Boolean? = null




    fun disconnectSession() {
        LogFacade.logError("CalraNiaHDXUtil", "User Disconnecting Session...")
        // The dismissal and the disconnect both run inside the posted action's run(), not during
        // this call.
        UiServiceConnector.getOrCreateInstance(SessionManager.getInstance().context).postMessage(UiServiceConnector.MessageToBeSent(3, object : UiServiceConnector.PostMessageAction {
            override fun run() {
                LogFacade.logError("CalraNiaHDXUtil", "Dismiss Inspect Connection UI and Disconnecting Session")
                // The shown inspect views hear of the request before the session is disconnected;
                // with none shown only the disconnect runs.
                (ActivityHolder.getInstance().activity as? FragmentActivity)?.supportFragmentManager?.fragments
                    ?.filterIsInstance<CalraNiaListener>()?.forEach { it.dismissInspectUi() }

                SessionUiController.getInstance().disconnect()
            }
        }))
    }

    /**
     * Looked up on every access, so it follows whatever context SessionManager holds at that
     * moment.
     */
    val appContext: Context
        get() = SessionManager.getInstance().context
    public fun getResourceIcon(): Bitmap? {
        val preferences = appContext.getSharedPreferences("CalraNiaData", 0)
        val imagePath = preferences?.getString(
            "resourceIcon",
            null
        )
        // A missing key leaves imagePath null, and the result is whatever decodeFile returns,
        // which is null when the file cannot be decoded.
        return BitmapFactory.decodeFile(imagePath)
    }
    public fun getResourceName(): String {
        val preferences = appContext.getSharedPreferences("CalraNiaData", 0)
        // Falls back to the placeholder text both when the key is absent and when preferences is
        // null.
        return preferences?.getString(
            "resourceName",
            "Resource Name Not Found"
        ) ?: "Resource Name Not Found"
    }
    fun isEdgeCaseDevice(): Boolean {
        // True if any check holds; evaluation stops at the first true one, so the tablet and
        // session-gate checks run only when the earlier checks are false.
        return (DeviceEdgeCase.isZebraDevice()
                || DeviceEdgeCase.isZebraDeviceDualMode(ActivityHolder.getInstance()
            .getActivity()))|| PlatformUtils.isSemDesktopMode(appContext.getResources().getConfiguration())
                || PlatformUtils.isTablet(appContext)|| GuiSessionGate.isActive()
    }


}
