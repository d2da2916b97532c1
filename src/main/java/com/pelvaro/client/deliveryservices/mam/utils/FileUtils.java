/*
 * Removes files left by an apk download: the direct contents of a temporary directory and then
 * that directory, and the apk file. The apk's parent directory is removed too when its name
 * contains "mamapk_". Either path may be null, and that step is then skipped.
 */
package com.pelvaro.client.deliveryservices.mam.utils;

import android.util.Log;

import java.io.File;

public class FileUtils
{

    public final static String TAG = "FileUtils";
    
    public static void deleteFiles(String strTemp, String apkPath)
    {
        if (strTemp != null)
        {
            File tempDir = new File(strTemp);
            if (tempDir != null)
            {
                if (tempDir.exists() == true)
                {
                    // Only direct children are deleted, so a child directory that still has
                    // contents stays, and the temp directory delete below then returns false.
                    for (File fileToDelete : tempDir.listFiles())
                    {
                        fileToDelete.delete();
                    }
                    // The result is only logged; a failed delete is not retried or reported to the
                    // caller.
                    boolean booldelete = tempDir.delete();
                    
                    Log.d(TAG, "Temp Directory Deleted ? "+booldelete);

                }
            }
        }

        if (apkPath != null)
        {
            File fileApk = new File(apkPath);

            if (fileApk != null)
            {
                if (fileApk.exists() == true)
                {
                    File parentDir = fileApk.getParentFile();
                    // The parent is read before deleting the apk, and the delete result is only
                    // logged.
                    Boolean boolapk = fileApk.delete();
                    
                    Log.d(TAG, "Apk File Deleted ? "+boolapk);
                    // Only remove the parent when it is the per-apk download directory
                    if ((parentDir.isDirectory())
                            && (parentDir.getName().contains("mamapk_")))
                    {
                        parentDir.delete();
                    }

                     
                }
            }
        }
    }

}
