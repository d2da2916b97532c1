/*
 * Copies each entry listed under the arm64-v8a asset folder into the root of external storage,
 * after asking for storage permission through the Activity passed in. Each entry is streamed in 1
 * KB chunks and overwrites any file of the same name. The first IOException ends the whole copy
 * loop and is only printed, so entries after a failing one are not copied.
 */
package com.pelvaro.udtlibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetInstaller {

    /**
     * Both permissions are requested together in one call, under request code 1.
     */
    private static String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * ctx must be an Activity, because it is cast to one for the permission request; any other
     * Context throws ClassCastException before anything is copied.
     */
    public static void copyAssetsToExternalStorage( Context ctx)
    {
        requestStoragePermission((Activity) ctx);
        AssetManager mgr = ctx.getAssets();
        try {
            byte[] buf;
            buf = new byte[1024];
            // list returns names relative to the folder, so the open call below has to put the
            // arm64-v8a/ prefix back onto each name.
            String []resources = mgr.list("arm64-v8a");
            for (String filename : resources) {
                File externalFile = Environment.getExternalStorageDirectory();
                File fileExtPath = new File(externalFile.getPath(), filename);
                if (!fileExtPath.exists())
                    fileExtPath.createNewFile();

                // Passing false for append truncates an existing file, so a shorter asset never
                // leaves old bytes at the end.
                try (FileOutputStream fout = new FileOutputStream(fileExtPath,
                        false);
                     InputStream fin = mgr.open("arm64-v8a" + "/" + filename)) {
                    // read returns -1 at end of stream, which ends the loop; a 2500-byte asset is
                    // written as 1024, 1024, then 452 bytes.
                    int len = fin.read(buf);
                    while (len > 0) {
                        fout.write(buf, 0, len);
                        len = fin.read(buf);
                    }
                }
            }
        }
        catch(IOException e){
            e.printStackTrace();
        }

        try {
            mgr.openNonAssetFd("d");
        }catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void requestStoragePermission(Activity activity) {
        // Only the write permission decides whether to ask. requestPermissions returns at once,
        // and the user's answer comes back later through the Activity's result callback, not
        // through this method.
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            //Access permission
                activity.requestPermissions(STORAGE_PERMISSIONS, 1);

        }
    }

}
