/*
 * Abstract media player that holds the major and minor ids, the mode, the state and an
 * ActionEventSource. Through that source, listeners such as the owning contexts get end-of-stream,
 * error and mode-changed events. Subclasses supply playback, the view, seeking and positioning.
 * The base class turns the stored logarithmic volume into equal linear gains for the subclasses to
 * apply. release drops the event source, so setMode or listener calls made after release would hit
 * a null source.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import android.content.Context;
import android.media.AudioTrack;
import android.view.View;

import java.util.List;

public abstract class Player {
  public static final String EVENT_ENDOFSTREAM = "Player.EndOfStream";

  public static final String EVENT_ERROR = "Player.Error";

  public static final String EVENT_MODECHANGED = "Player.ModeChanged";

  ActionEventSource actionEventSource = null;

  long majorId = 0;

  long minorId = 0;

  PlayerMode mode = null;

  PlayerState state = PlayerState.STATE_NULL;

  /**
   * Logarithmic volume read by setPlayerVolume. The starting value of -10000 gives a factor of
   * 10^-4, so it maps to 0.0001 of the linear range until setAudioVolume changes it.
   */
  private int mAudioVolume = -10000;

  private int mAudioBalance = 0;

  /**
   * Gains that setPlayerVolume writes and subclasses read when they apply volume to their output.
   */
  float leftVolume = 0;
  float rightVolume = 0;

  Player(long major, long minor) {
    this.majorId = major;
    this.minorId = minor;
    actionEventSource = new ActionEventSource();
  }

  public synchronized void addActionListener(final ActionEvent.OnActionListener listener) {
    actionEventSource.addActionListener(listener);
  }

  public abstract long getCurrentPosition();

  public PlayerMode getMode() {
    return mode;
  }

  public PlayerState getState() {
    return state;
  }

  public abstract int getVideoHeight();

  public abstract int getVideoWidth();

  public abstract View getView();

  public abstract void initialize(Context ctx) throws DriverException;

  public abstract void initializeView(Context androidContext);

  protected abstract boolean isAudio();

  public abstract boolean isVideo();

  public abstract void pause();

  public abstract void play();

  public void release() {
    actionEventSource = null;
    state = PlayerState.STATE_NULL;
  }

  public synchronized void removeActionListeners(final ActionEvent.OnActionListener listener) {
    actionEventSource.addActionListener(listener);
  }

  public abstract void seekTo(long startTime, long stopTime);

  /**
   * Only audio-capable players store the value and recompute gains; all other players ignore the
   * call.
   */
  public void setAudioBalance(final int balance) {
    if (isAudio()) {
      mAudioBalance = balance;
      setPlayerVolume();
    }
  }

  /**
   * Same guard as setAudioBalance: players that are not audio-capable keep their old volume.
   */
  public void setAudioVolume(final int volume) {
    if (isAudio()) {
      mAudioVolume = volume;
      setPlayerVolume();
    }
  }

  public abstract void setClippingRegion(List<ProtocolTypes.RECT> rects);

  /**
   * Notifies registered listeners with the new mode as the event parameter, so the event source
   * must still exist, that is, before release.
   */
  public void setMode(PlayerMode mode) {
    this.mode = mode;
    actionEventSource.fireActionEvent(EVENT_MODECHANGED, mode);
  }

  /**
   * Converts the logarithmic volume into a linear volume between the minimum and maximum
   * AudioTrack volume and applies it to both channels.
   */
  void setPlayerVolume() {
    float leftVolumeSum = AudioTrack.getMaxVolume();
    float rightVolumeSum = AudioTrack.getMinVolume();

    // AudioTrack's range runs from 0.0 to 1.0. Volume 0 gives 10^0 = 1 and so the maximum; -2500
    // gives 0.1, and -5000 gives 0.01 of the range above the minimum. Both channels get the same
    // value.
    leftVolume =
        AudioTrack.getMinVolume()
            + ((float) Math.pow(10, mAudioVolume / 2500.0f) * (leftVolumeSum - rightVolumeSum));
    rightVolume = leftVolume;
  }

  public abstract void setVideoWindowPos(long top, long left, long bottom, long right);

  public abstract void stop();

  public enum PlayerMode {
    NORMAL,
    FULL_SCREEN
  }

  public enum PlayerState {
    STATE_NULL,
    STOPPED,
    PAUSED,
    PLAYING
  }
}
