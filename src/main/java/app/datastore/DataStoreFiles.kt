package app.datastore

import android.content.Context
import java.io.File

object DataStoreFiles {
    /**
     * Returns the [File] where the DataStore file should be located, for the given [fileName]
     * inside the application's standard files directory under the "datastore/" subdirectory.
     */
    @JvmStatic
    fun dataStoreFile(context: Context, fileName: String): File {
        // applicationContext is used so the path does not depend on which Context was passed; the
        // "datastore" directory is not created here.
        return File(context.applicationContext.filesDir, "datastore/$fileName")
    }
}
