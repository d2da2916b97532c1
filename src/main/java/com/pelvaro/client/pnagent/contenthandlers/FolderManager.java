package com.pelvaro.client.pnagent.contenthandlers;

import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.util.ArrayList;

/**
 * Manages a list of folders for the current list of applications that have been
 * inserted into the database
 */
public class FolderManager
{

    private ArrayList<String> m_knownFolders = new ArrayList<String>();

    public void insertFolderIntoDb(ProfileDatabase db, int profileid, int parentid, String dir)
    {
        String cumulative = null;
        String paths[] = dir.split("\\\\");
        for (String subdir : paths) {
            if (cumulative == null) {
                cumulative = subdir;
            } else {
                cumulative += "\\" + subdir;
            }
            if (!m_knownFolders.contains(cumulative)) {
                db.insertFolder(profileid, cumulative, parentid);
                m_knownFolders.add(cumulative);
            }
        }
    }

}
