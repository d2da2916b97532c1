package app.security2

import android.content.Context

/**
 * Where the token provider keeps its database, and the package its authority is named after.
 */
class DbUtils {
    /**
     * A bare name, which SQLiteOpenHelper opens in the app's own databases folder.
     */
    fun resolveDbPath(databaseName: String): String = databaseName

    fun resolvePackageName(context: Context?): String? = context?.packageName
}
