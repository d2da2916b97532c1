/*
 * Shows a multimedia player's video view in a full layout for one stream. onCreate finds the
 * player through the major and minor context IDs passed as intent extras, registers the activity
 * as the player's action listener, and adds the player's view to the layout. onPause removes the
 * listener, returns the player to normal mode and drops both references. The activity finishes
 * when the player reports end of stream or an error.
 */
package com.pelvaro.client.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.module.vd.MultiMedia.ActionEvent;
import com.pelvaro.client.module.vd.MultiMedia.MajorContext;
import com.pelvaro.client.module.vd.MultiMedia.MinorContext;
import com.pelvaro.client.module.vd.MultiMedia.MultiMediaVirtualDriver;
import com.pelvaro.client.module.vd.MultiMedia.Player;

public class MediaPlayerActivity extends Activity implements ActionEvent.OnActionListener
{
	private View mVideoView = null;
	private Player mPlayer = null;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		setContentView(R.layout.activity_mediaplayer);

		RelativeLayout videoLayout = (RelativeLayout)findViewById(R.id.videoLayout);

		Bundle instanceParams = getIntent().getExtras();
		// Bundle.getLong returns 0 when the extra is absent.
		long majorContextId = instanceParams.getLong("majorContextId");
		long minorContextId = instanceParams.getLong("minorContextId");
		MajorContext majorContext = MultiMediaVirtualDriver.getMajorContext(majorContextId);
		MinorContext minorContext = majorContext.getMinorContext(minorContextId);

		mPlayer = minorContext.getPlayer();

		mPlayer.addActionListener(this);
		// The view is initialised with this activity before getView is read.
		mPlayer.initializeView(this);

		mVideoView = mPlayer.getView();

		// The video fills the layout and is centred on both axes.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

		videoLayout.addView(mVideoView, layoutParams);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		mVideoView = null;
		if (null != mPlayer)
		{
			mPlayer.removeActionListeners(this);
			mPlayer.setMode(Player.PlayerMode.NORMAL);
			mPlayer = null;
		}
	}

	public void actionPerformed(ActionEvent actionEvent)
	{
		if ((actionEvent.getActionCommand() == "Player.EndOfStream") ||
			(actionEvent.getActionCommand() == "Player.Error"))
		{
			// runOnUiThread runs finish on the UI thread, immediately if the caller is already on
			// it.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					finish();
				}
			});
		}
	}
}
