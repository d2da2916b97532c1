/*
 * Plays a file or URL through an Android VideoView. In normal mode, initialize posts view setup to
 * the UI thread; in full-screen mode it starts MediaPlayerActivity with the ids and the file name.
 * It then blocks the caller on mLockInitialized until the view's prepared listener hands over its
 * MediaPlayer and notifies. Only after that are duration and size read and play enabled. Playback
 * controls post work to the view's thread and update state at once. Times cross the interface in
 * 100-nanosecond units and are converted to and from the view's milliseconds.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import app.receiver.MediaPlayerActivity;

import com.pelvaro.util.LogFacade;

import java.util.List;
import java.util.Locale;

class UrlPlayer extends Player {
  private static final String LOG_CAT = "MMA: UrlPlayer";

  private Context mAndroidContext = null;

  private VideoView mVideoView = null;

  private MediaController mMediaController = null;

  private MediaPlayer mMediaPlayer = null;

  private String mFilename = null;

  private int mVideoWidth = 0;

  private int mVideoHeight = 0;

  private long mDuration = 0;

  /**
   * Monitor shared by initialize, which waits on it, and the prepared listener, which notifies it.
   */
  private Object mLockInitialized = new Object();

  /**
   * Set only after initialize has read duration and size; play does nothing until then.
   */
  private boolean mIsInitialized = false;

  public UrlPlayer(long majorId, long minorId) {
    super(majorId, minorId);
  }

  /**
   * Returns 1 only when the view can seek both backward and forward, else 0. It needs the view, so
   * call it only after initializeView.
   */
  public long getCharacteristics() {
    return this.mVideoView.canSeekBackward() && this.mVideoView.canSeekForward() ? 1 : 0;
  }

  @Override
  public long getCurrentPosition() {
    // VideoView reports milliseconds; multiplying by 10000 gives 100-ns units, so 1500 ms becomes
    // 15,000,000.
    return this.mVideoView.getCurrentPosition() * 10000L;
  }

  public long getDuration() {
    return mDuration;
  }

  @Override
  public int getVideoHeight() {
    return mVideoHeight;
  }

  @Override
  public int getVideoWidth() {
    return mVideoWidth;
  }

  @Override
  public View getView() {
    return this.mVideoView;
  }

  @Override
  public void initialize(Context androidContext) throws DriverException {
    this.mAndroidContext = androidContext;

    // The context must be an Activity or the cast throws ClassCastException. View work must run on
    // that Activity's UI thread.
    final Activity activity = (Activity) this.mAndroidContext;
    activity.runOnUiThread(
        () -> {
          if (mode == PlayerMode.FULL_SCREEN) {
            Intent intent = new Intent(activity, MediaPlayerActivity.class);
            intent.putExtra("majorContextId", majorId);
            intent.putExtra("minorContextId", minorId);
            intent.putExtra("filename", mFilename);
            activity.startActivity(intent);
          } else if (mode == PlayerMode.NORMAL) {
            initializeView(activity);

            // Adjust the layout
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1, 1);
            // The view starts at 1x1 pixels, centered. setVideoWindowPos later replaces these
            // params with real bounds.
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            activity.addContentView(mVideoView, params);
          }
        });

    // Wait until the player has been prepared
    try {
      synchronized (mLockInitialized) {
        // Blocks the calling thread, not the UI thread, until the prepared listener calls
        // notifyAll.
        mLockInitialized.wait();
      }
    } catch (InterruptedException e) {
      throw new DriverException(
          "UrlPlayer.initialize: Exception thrown while waiting for initialization" + e.toString());
    }
    // Duration in milliseconds is scaled to 100-ns units: 60,000 ms becomes 600,000,000.
    mDuration = this.mMediaPlayer.getDuration() * 10000L;
    mVideoWidth = this.mMediaPlayer.getVideoWidth();
    mVideoHeight = this.mMediaPlayer.getVideoHeight();

    LogFacade.logInfo(
        LOG_CAT,
        String.format(
            Locale.US,
            "Initialization complete. Video dimensions: width=%d, height=%d.",
            mVideoWidth,
            mVideoHeight));
    mIsInitialized = true;
  }

  @Override
  public void initializeView(Context context) {
    mVideoView = new VideoView(context);

    // Only full-screen mode gets an on-screen MediaController. In normal mode the video is driven
    // only through play, pause and seekTo.
    if (mode == PlayerMode.FULL_SCREEN) {
      mMediaController = new MediaController(context);
      mVideoView.setMediaController(mMediaController);
    }

    // On completion the player is marked stopped and fires EVENT_ENDOFSTREAM with no parameter;
    // the owning context decides what to report.
    mVideoView.setOnCompletionListener(
        (mediaPlayer) -> {
          state = PlayerState.STOPPED;
          actionEventSource.fireActionEvent(EVENT_ENDOFSTREAM, null);
        });

    mVideoView.setOnPreparedListener(
        (mediaPlayer) -> {
          // Keeps the MediaPlayer that the view prepared, so initialize can read duration and size
          // and setPlayerVolume can apply gains.
          mMediaPlayer = mediaPlayer;

          // Unblock initialize
          synchronized (mLockInitialized) {
            mLockInitialized.notifyAll();
          }
        });

    // Setting the URI starts preparation, which later calls the prepared listener above.
    mVideoView.setVideoURI(Uri.parse(mFilename));
  }

  @Override
  public boolean isAudio() {
    return true;
  }

  @Override
  public boolean isVideo() {
    return true;
  }

  @Override
  public void pause() {
    // Posted to the view's thread. state changes right away, before the view has actually paused.
    mVideoView.post(
        () -> {
          mVideoView.pause();
        });

    state = PlayerState.PAUSED;
  }

  @Override
  public void play() {
    // Ignored before initialization completes and while already playing, so repeated calls do not
    // restart playback.
    if (mIsInitialized && state != PlayerState.PLAYING) {
      mVideoView.post(
          () -> {
            mVideoView.setVisibility(View.VISIBLE);
            mVideoView.start();
          });

      state = PlayerState.PLAYING;
    }
  }

  @Override
  public void release() {
    // Each view removal is posted to the UI thread and the caller waits on waitObject for it to
    // finish, so this must not run on the UI thread. The views are detached before their
    // references are dropped and before the MediaPlayer is released.
    final Object waitObject = new Object();
    try {
      // Unhooks the controller from the view before the controller is removed from its parent.
      if (mMediaController != null && mVideoView != null) {
        mVideoView.setMediaController(null);
      }
      if (mMediaController != null) {
        mMediaController.post(
            () -> {
              ((ViewGroup) mMediaController.getParent()).removeView(mMediaController);
              synchronized (waitObject) {
                waitObject.notifyAll();
              }
            });
        synchronized (waitObject) {
          waitObject.wait();
        }
        mMediaController = null;
      }
      if (mVideoView != null) {
        mVideoView.post(
            () -> {
              ((ViewGroup) mVideoView.getParent()).removeView(mVideoView);
              synchronized (waitObject) {
                waitObject.notifyAll();
              }
            });
        synchronized (waitObject) {
          waitObject.wait();
        }
        mVideoView = null;
      }
    } catch (InterruptedException e) {
      // An interrupt cuts the view teardown short, but the MediaPlayer and the base state are
      // still released below.
      LogFacade.logError(LOG_CAT, "release: error=" + e.toString());
    }

    if (mMediaPlayer != null) {
      mMediaPlayer.release();
      mMediaPlayer = null;
    }

    mAndroidContext = null;
    super.release();
  }

  /**
   * Only stopTime is used as the target position and startTime is ignored. For example, 50,000,000
   * units becomes 5000 ms.
   */
  @Override
  public void seekTo(long startTime, long stopTime) {
    // VideoView seekTo() uses milliseconds and not 100 nanosecond units
    this.mVideoView.seekTo((int) (stopTime / 10000));
  }

  @Override
  public void setClippingRegion(List<ProtocolTypes.RECT> clippingRegions) {}

  public void setDataSource(String filename) {
    mFilename = filename;
  }

  @Override
  protected void setPlayerVolume() {
    super.setPlayerVolume();
    mMediaPlayer.setVolume(leftVolume, rightVolume);
  }

  @Override
  public void setVideoWindowPos(long top, long left, long bottom, long right) {
    // Only normal mode positions the view. The new FrameLayout params replace the centered initial
    // ones and are applied on the UI thread.
    if (mode == PlayerMode.NORMAL) {
      ((Activity) mAndroidContext)
          .runOnUiThread(
              () -> {
                FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = (int) top;
                params.topMargin = (int) left;
                params.height = (int) (right - left);
                params.width = (int) (bottom - top);

                if (mVideoView != null) {
                  mVideoView.setLayoutParams(params);
                }
              });
    }
  }

  @Override
  public void stop() {
    // state becomes STOPPED at once. Stopping and hiding the view run later on its thread, and
    // play makes the view visible again.
    state = PlayerState.STOPPED;

    mVideoView.post(
        () -> {
          mVideoView.stopPlayback();
          mVideoView.setVisibility(View.INVISIBLE);
        });
  }
}
