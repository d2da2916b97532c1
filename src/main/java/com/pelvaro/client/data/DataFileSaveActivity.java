/*
 * Activity for choosing the data folder that a file received by intent is uploaded into. When the
 * account is active, onCreate first loads the PNAgent core for the last successfully logged-in
 * profile, then reads the file URI and name from the launching intent, then builds a DataCore and
 * a DataFileSaveHandler that shows the folder belt. The handler does the browsing and the upload,
 * and this activity only forwards events to it. The back key, saving or cancelling, and losing the
 * data account each end or move the screen.
 */
package com.pelvaro.client.data;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.pnagent.PNAgentCallbacks;
import com.pelvaro.client.pnagent.PNAgentCore;
import com.pelvaro.client.pnagent.PNAgentUtil;

import java.util.ArrayList;

/**
 * Activity that lets the user pick a data folder to upload a file into.
 */
public class DataFileSaveActivity extends DataIntentActivity implements DataCallbacks.DataIntentListener,
        DataExplorerHandler.DataExplorerHandlerCallback, PNAgentCallbacks.PNAgentUpdateUI
{
    private boolean m_isTabletDevice;
    private DataCore m_dataCore;
    private DataFileSaveHandler m_dataFileSaveHandler;
    private Uri m_fileUri;
    private String m_fileName;

    /**
     * If isAccountActive() is false, nothing past the superclass call runs, so m_dataCore and
     * m_dataFileSaveHandler stay null, which is why onDestroy checks both.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (isAccountActive()) {
            initializePnagent();
            if (getIntent() != null) {
                m_fileUri = getIntent().getData();
                // Intent.getData and getStringExtra return null when absent, so either value may
                // be null here.
                m_fileName = getIntent().getStringExtra("com.pelvaro.mail.fileName");
            }
            initialize();
        }
    }

    // Load the current pnagent
    private void initializePnagent()
    {
        m_pnAgentCore = PNAgentCore.getInstance(this, this);
        // Simulate the Intent that is expected to start the PNAgentCore service
        Intent intent = new Intent();
        // Only the profile id of the last successful login is passed, so the core works against
        // that profile.
        intent.putExtra("DatabaseRowIdKey", PNAgentUtil.getLastSuccessfulLoginProfileId(this));
        m_pnAgentCore.handleIntent(intent);

    }

    @Override
    public void onSuccess()
    {
    }

    @Override
    public void onCancelled()
    {
    }

    @Override
    public void onRefreshFavorites(int action)
    {
    }

    @Override
    public void onExit()
    {
    }

    @Override
    public void requestDataSSOSamlToken(boolean showProgressBar)
    {

        // The core is only loaded when the account was active in onCreate, so token requests are
        // dropped otherwise.
        if (m_pnAgentCore == null)
        {
            return;
        }

        m_pnAgentCore.getDataSAMLtoken(m_pnAgentCore.getProfileData(), showProgressBar);

    }

    /**
     * Sets up the content view, the data core and the file save handler.
     */
    private void initialize()
    {
        m_isTabletDevice = Platform.isTabletDevice(this);
        // Android requires window features to be requested before setContentView, so the left icon
        // feature is requested here and its drawable is set only after layout and data setup.
        if (m_isTabletDevice)
        {
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }

        setContentView(R.layout.data_file_save);

        // The data events this screen needs arrive through the DataIntentListener registered on
        // the next line rather than through a handler.
        m_dataCore = new DataCore(this, DataCore.EMPTY_HANDLER);
        m_dataCore.setDataIntentLiseneter(this);
        m_dataFileSaveHandler = new DataFileSaveHandler(this, m_dataCore.getDb(), this);
        // The URI and name must be set before the user can press the action button, because the
        // handler's onAction reads them when uploading.
        m_dataFileSaveHandler.setFileUri(m_fileUri);
        m_dataFileSaveHandler.setFileName(m_fileName);
        m_dataCore.getAndDisplayInitialData(false);
        m_dataFileSaveHandler.refreshDataBelt();
        if (m_isTabletDevice)
        {
            setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_fmd);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        DataBackplane.INSTANCE.resumeDataCore(m_dataCore);
        if (m_pnAgentCore != null)
            m_pnAgentCore.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (m_dataCore != null)
        {
            m_dataCore.release();
        }
        if (m_dataFileSaveHandler != null)
        {
            m_dataFileSaveHandler.release();
        }
    }

    @Override
    public void onCancel()
    {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // Back first asks the handler to move up one folder, and the default back handling runs
        // only when performMoveBack returns false.
        if (KeyEvent.KEYCODE_BACK == keyCode && m_dataFileSaveHandler.performMoveBack())
        {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDataSaved()
    {
        finish();
    }

    @Override
    public void onActiveDataAccountChanged(int accountType)
    {
        // An account type of -1 is handled as having no data account: unless the activity is
        // already finishing, a long toast is shown and the activity closes.
        if (accountType == -1)
        {
            if (!isFinishing())
            {
                Toast.makeText(this, com.pelvaro.Receiver.R.string.strFmdNoDocsConfigured, Toast.LENGTH_LONG).show();
                finish();
            }
        }
        else
        {
            // Any other value switches the handler to that account type.
            m_dataFileSaveHandler.setActiveDataAccount(accountType);
        }
    }

    @Override
    public void onDataLinkFetched(ArrayList<String> links, ArrayList<DataItem> dataItems)
    {
        // In case of File Save Activity, no operations required.
    }
}
