package app.receiver;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelvaro.client.module.vd.MultiMedia.ActionEvent;
import com.pelvaro.client.module.vd.MultiMedia.MultiMediaVirtualDriver;
import com.pelvaro.client.module.vd.MultiMedia.Player;

/**
 * Activity that shows the multimedia player view. It closes when the
 * multimedia driver reports end of stream or an error.
 *
 */
public class MediaPlayerActivity extends Activity implements ActionEvent.OnActionListener {

    /**
     * The player is looked up from context ids in the starting intent.
     */
    private View playerView = null;
    private Player player = null;

    /**
     * Receive events from multimedia driver. In case of end of video stream or
     * error close activity.
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        // Compares by reference, so the command strings must be the same instances the driver
        // sends.
        if (ae.getActionCommand() == "Player.EndOfStream"
                || ae.getActionCommand() == "Player.Error") {
            // Driver events may arrive off the UI thread; finish runs on the UI thread.
            runOnUiThread(() -> closeActivity());
        }
    }

    private void closeActivity() {
        // close activity
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.mediaPlayerLayout);
        RelativeLayout layout = (RelativeLayout) findViewById(ViewIds.playerContainer);
        // get player object from the context ids passed in the intent
        Bundle bundle = getIntent().getExtras();
        // Missing extras give 0 for both ids.
        long majorContextId = bundle.getLong("majorContextId");
        long minorContextId = bundle.getLong("minorContextId");
        player = MultiMediaVirtualDriver.getMajorContext(majorContextId).getMinorContext(minorContextId).getPlayer();
        player.addActionListener(this);
        player.initializeView(this);
        playerView = player.getView();
        // Add player view in layout
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        layout.addView(playerView, params);
    }

    @Override
    public void onPause() {
        // Detaches from the player on pause, so events after pausing no longer close the activity.
        super.onPause();
        playerView = null;
        if (player != null) {
            player.removeActionListeners(this);
            player.setMode(Player.PlayerMode.NORMAL);
            player = null;
        }
    }
}
