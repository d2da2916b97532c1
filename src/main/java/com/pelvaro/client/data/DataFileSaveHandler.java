/*
 * Folder browser for saving one file, built on DataExplorerHandler. The activity supplies the
 * file's URI and name, and the action button uploads that file into the current folder through the
 * data backplane. Checkboxes are hidden and their changes ignored.
 */
package com.pelvaro.client.data;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.profilemanager.ProfileDatabase;

public class DataFileSaveHandler extends DataExplorerHandler
{
    private String m_fileName;
    private Uri m_fileUri;

    public DataFileSaveHandler(Activity activity, ProfileDatabase db, DataExplorerHandler.DataExplorerHandlerCallback callback)
    {
        super(activity, db, callback);
    }

    public void setFileUri(Uri uri)
    {
        m_fileUri = uri;
    }

    public void setFileName(String fileName)
    {
        m_fileName = fileName;
    }

    @Override
    protected void init()
    {

    }

    @Override
    protected View getActionButton()
    {
        return m_activity.findViewById(R.id.tablet_data_belt_upload_to_folder_btn);
    }

    @Override
    protected void onAction()
    {
        // With no URI, pressing the action does nothing, while the name is passed on as set and
        // may be null.
        if (m_fileUri != null)
        {
            m_dataBackPlane.requestFileUpload(m_fileUri, m_fileName);
        }
    }

    @Override
    protected void refreshActionButton(FolderDataItem currentFolder)
    {
        // The button is enabled only in a home or sub folder that allows upload. Shared folders
        // disable it, and other states leave it unchanged.
        if (m_state == DataExplorerHandler.DATA_BELT_STATES.HOME_FOLDER || m_state == DataExplorerHandler.DATA_BELT_STATES.SUB_FOLDER)
        {
            // An empty explore stack means no folder is open, so there is no upload target yet.
            if (m_folderExploreStack.size() == 0)
            {
                m_actionButton.setEnabled(false);
            }
            else if (currentFolder.canUpload())
            {
                m_actionButton.setEnabled(true);
            }
            else
            {
                m_actionButton.setEnabled(false);
            }
        }
        else if (m_state == DataExplorerHandler.DATA_BELT_STATES.SHARED_FOLDER)
        {
            m_actionButton.setEnabled(false);
        }
    }

    @Override
    protected void onDataBrowserItemCheckChanged(DataItem dataItem, boolean isChecked)
    {
        // No checkboxes used for this screen.
    }

    @Override
    protected void updateCheckBox(CheckBox checkBox, String fileId)
    {
        // Dont show any CheckBoxes in save screen.
        checkBox.setVisibility(View.GONE);
    }
}
