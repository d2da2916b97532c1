package settings

import android.content.Context
import android.content.SharedPreferences
import com.pelvaro.client.sessionmanager.SessionManager

/**
 * Saved place of the session toolbar: the dragged notch position (x, y, and x as a percent of the
 * parent width), the side it was left on, and whether the toolbar shows a single column.
 */
class PositionStore(
    private val prefs: SharedPreferences =
        SessionManager.getInstance().context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
) {
    fun saveX(x: Int) = prefs.edit().putInt(KEY_X, x).apply()

    fun saveY(y: Int) = prefs.edit().putInt(KEY_Y, y).apply()

    fun saveXPercent(percent: Float) = prefs.edit().putFloat(KEY_X_PERCENT, percent).apply()

    fun setOnLeftSide(onLeftSide: Boolean) = prefs.edit().putBoolean(KEY_LEFT_SIDE, onLeftSide).apply()

    fun setSingleColumn(singleColumn: Boolean) = prefs.edit().putBoolean(KEY_SINGLE_COLUMN, singleColumn).apply()

    fun getX(): Int = prefs.getInt(KEY_X, 0)

    fun getY(): Int = prefs.getInt(KEY_Y, 0)

    fun getXPercent(): Float = prefs.getFloat(KEY_X_PERCENT, 0f)

    fun isOnLeftSide(): Boolean = prefs.getBoolean(KEY_LEFT_SIDE, false)

    fun isSingleColumn(): Boolean = prefs.getBoolean(KEY_SINGLE_COLUMN, false)

    /**
     * Two columns, the default.
     */
    fun isWide(): Boolean = !isSingleColumn()

    companion object {
        private const val PREFS_NAME = "SessionToolbarPosition"
        private const val KEY_X = "x"
        private const val KEY_Y = "y"
        private const val KEY_X_PERCENT = "xPercent"
        private const val KEY_LEFT_SIDE = "onLeftSide"
        private const val KEY_SINGLE_COLUMN = "singleColumn"
    }
}
