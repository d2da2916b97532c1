/*
 * Connects a remote session's mobile virtual-channel requests to Android device features: camera,
 * audio and video capture through system activities, phone and SMS intents, a list-picker dialog,
 * battery broadcasts, screen orientation, the viewport and the soft keyboard.
 * createDeviceController returns an IMobileDeviceController whose methods mostly post work to the
 * given UI handler and answer through the IMrVcEventsCallback held in the shared callback field. A
 * capture request launches an activity for a result and records a pending id or MediaStore URI.
 * The public result methods (onAudioResult, onVideoResult, onCameraPictureResult,
 * loadPendingCameraPicture) resolve the file, hand it to an async task, and the task's listener
 * calls end in the dispatch helpers. getDeviceDefaults creates the vdoContextValues table that VDO
 * context requests later read and update, so it must run before any such request.
 */
package com.pelvaro.hdx.client.gui;

import app.receiver.ReceiverViewUtils;

import app.capture.AudioCapturePostProcessTask;
import app.capture.AudioCaptureListener;
import app.capture.CaptureStateListener;
import app.capture.FileCleanupTask;
import app.capture.PictureCaptureListener;
import app.capture.PicturePostProcessTask;
import app.capture.VideoCaptureListener;

import app.capture2.DownloadRecord;
import app.capture2.FileRef;
import app.capture2.PictureCaptureRecord;
import com.pelvaro.client.gui.asynctasks.AsyncTaskCallbackInterfaces;
import com.pelvaro.client.gui.asynctasks.PostProcessVideoCaptureTask;
import com.pelvaro.client.gui.asynctasks.RemoveCaptureTask;
import com.pelvaro.client.gui.asynctasks.parameters.PostProcessVideoCaptureTaskParams;
import com.pelvaro.client.gui.asynctasks.parameters.RemoveCaptureTaskParams;

import app.geometry.Rect2;
import app.receiver.BatteryReceiver;
import app.ui2.AlertDialogWrapper;
import viewport2.ViewportController;
import viewport2.ViewportSource;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.pelvaro.client.module.vd.cdm.CDMVirtualDriver;
import com.pelvaro.client.module.vd.mobilevc.DeviceDefaults;
import com.pelvaro.client.module.vd.mobilevc.DeviceInputInformation;
import com.pelvaro.client.module.vd.mobilevc.IMobileDeviceController;
import com.pelvaro.client.module.vd.mobilevc.IMrVcEventsCallback;
import com.pelvaro.client.module.vd.mobilevc.KeyboardStateInformation;
import com.pelvaro.client.module.vd.mobilevc.MrVcDisplayInfo;
import com.pelvaro.client.module.vd.mobilevc.OrientationInformation;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.mobilevc.ViewportOriginInfo;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCameraPictureRemoveRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCaptureAudioRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCapturePictureRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCaptureVideoRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdMessageSmsSendRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdPhoneCallRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdPickerControlShowRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdVdoContextSetRequest;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedAudioProperties;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedPictureProperties;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedVideoProperties;
import com.pelvaro.hdx.client.gui.keyboard.ISoftKeyboard;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController;
import com.pelvaro.hdx.client.session.IcaSessionManager;
import com.pelvaro.hdx.client.session.SessionSettings;
import com.pelvaro.hdx.client.util.Transformer2;
import com.pelvaro.hdx.client.util.ActivityForResultInterface;
import com.pelvaro.hdx.client.util.IntFlags;
import com.pelvaro.util.LogFacade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Holds the per-session device state shared by the controller from createDeviceController and by
 * the capture and orientation callbacks. It is its own listener for capture post-processing, video
 * post-processing and capture removal, so async task results come back into the dispatch helpers
 * here.
 */
public class CallScope
  implements PictureCaptureListener, AudioCaptureListener, VideoCaptureListener, CaptureStateListener,
    AsyncTaskCallbackInterfaces.PostProcessVideoCaptureCallbacks, AsyncTaskCallbackInterfaces.RemoveCaptureCallbacks
{
  /**
   * Receives every event sent back to the session. It is set on the UI thread by setCallbackNow,
   * and each dispatch helper sends nothing while it is null.
   */
  private IMrVcEventsCallback callback;
  /**
   * MediaStore row inserted by cameraPictureTakeRequest as the camera's output target;
   * onCameraPictureResult reads it and then clears it.
   */
  private Uri cameraPictureUri;
  /**
   * Latest picker request; the dialog's click and cancel listeners read its control id when they
   * fire, not when the dialog was built.
   */
  private MRVCCmdPickerControlShowRequest pickerRequest;
  /**
   * Request of the current picture capture, stored before any checks run so PictureCaptureRecord
   * can carry it; dispatchPictureCaptured clears it once a result is sent.
   */
  private MRVCCmdCapturePictureRequest pendingPictureRequest;
  private final Context context;
  /**
   * Starts at 2, the same value getDeviceDefaults stores under context id 5.
   */
  private int buttonTarget = 2;
  /**
   * Id of the camera picture being taken, -1 when none. It is set only after the camera activity
   * has been launched.
   */
  private int cameraPictureId = -1;
  /**
   * MediaStore row inserted by capturePictureRequest; loadPendingCameraPicture consumes and clears
   * it.
   */
  private Uri capturePictureUri;
  /**
   * Set to 1 or 2 by the two orientation appliers. Value 1 makes runOrientationUpdate also send
   * orientation and display-settings events, and getOrientationInfo reports it when
   * orientationLock is 0.
   */
  private int orientationFlags = 0;
  /**
   * Bit mask over the values 1, 2, 4 and 8; 15 sets all four bits and is the value stored whenever
   * the orientation flags are 2.
   */
  private int supportedOrientations = 15;
  /**
   * True after the session supplies a mask through applyOrientationFlags, false after it supplies
   * orientation information through applyOrientationInfo.
   */
  private boolean orientationFixed = false;
  /**
   * Picker dialog currently owned here; null or not showing makes getPickerControlState return 0.
   */
  private AlertDialogWrapper pickerDialog = null;
  /**
   * Id of the pending video capture, -1 when none; onVideoResult copies the file only when it is
   * set, and its hex form names the copy.
   */
  private long videoCaptureId = -1L;
  /**
   * Set to 100 or 25 from the requested video quality and passed to PostProcessVideoCaptureTask
   * with the video file.
   */
  private int orientationMode = 0;

  /**
   * Id of the pending audio capture, -1 when none; onAudioResult copies the file only when it is
   * set, and its hex form names the copy.
   */
  private long audioCaptureId = -1L;
  /**
   * Scroll mode object shared with the session UI; applyScrollMode switches it and getScrollMode
   * reads it.
   */
  private final ScrollMode scrollMode;
  /**
   * Table from VDO context id to Integer value. It stays null until getDeviceDefaults creates it,
   * and a context request of type 0 replays it.
   */
  private Hashtable vdoContextValues;
  /**
   * Process id from the last VDO context request; it is reported as the old id when the next
   * request switches context.
   */
  private int processId = 0;
  private CallScope.OrientationListener orientationListener = null;

  /**
   * Supplies the window context for launching capture activities and the dialog manager for the
   * picker, so it must be set before those requests run.
   */
  private IcaSessionManager session = null;

  /**
   * File path read from the MediaStore `_data` column; both picture flows write it and
   * dispatchCameraPictureTaken reads it.
   */
  private String cameraPictureFilePath = null;

  /**
   * Keeps the context and scroll mode; the session and the events callback are attached later
   * through setSession and the controller.
   */
  public CallScope(Context context, SessionSettings sessionSettings, ScrollMode scrollMode)
  {
    this.context = context;
    this.scrollMode = scrollMode;
  }

  /**
   * Applies a supported-orientation mask sent by the session and marks orientation as fixed. Mask
   * 15 sets flags 2 and listener value 4. Any other mask sets flags 1 and takes the listener value
   * from the first bit found in the order 4, 1, 2, 8, so mask 6 gives 1 because bit 4 is checked
   * first. A mask with none of these bits leaves -1, and runOrientationUpdate then does nothing.
   */
  private void applyOrientationFlags(int orientations)
  {
    this.orientationFixed = true;
    this.supportedOrientations = orientations;
    int i = -1;
    if (orientations == 15)
    {
      this.orientationFlags = 2;
      i = 4;
    }
    else
    {
      this.orientationFlags = 1;
      if ((orientations & 0x4) > 0)
        i = 1;
      else if ((orientations & 0x1) > 0)
        i = 0;
      else if ((orientations & 0x2) > 0)
        i = 8;
      else if ((orientations & 0x8) > 0)
        i = 9;
    }
    runOrientationUpdate(i, this.orientationFlags);
  }

  /**
   * Applies orientation flags plus a single orientation and derives the mask from them. Flags 2
   * give mask 15 and listener value 4. Flags 1 map orientation 1, 2, 3, 4 to masks 4, 8, 1, 2 and
   * listener values 1, 9, 0, 8. Other flags or orientations keep the previous mask and leave -1,
   * so the update thread does nothing.
   */
  private void applyOrientationInfo(OrientationInformation orientationInfo)
  {
    this.orientationFixed = false;

    int i = -1;
    this.orientationFlags = orientationInfo.getOrientationFlags();
    if (this.orientationFlags == 2)
    {
      this.supportedOrientations = 15;
      i = 4;
    }
    else if (this.orientationFlags == 1)
    {
      int orientation = orientationInfo.getOrientation();
      if (orientation == 1)
      {
        this.supportedOrientations = 4;
        i = 1;
      }
      else if (orientation == 2)
      {
        this.supportedOrientations = 8;
        i = 9;
      }
      else if (orientation == 3)
      {
        this.supportedOrientations = 1;
        i = 0;
      }
      else if (orientation == 4)
      {
        this.supportedOrientations = 2;
        i = 8;
      }
    }
    runOrientationUpdate(i, this.orientationFlags);
  }

  /**
   * Rewrites the external-storage root at the start of the path to /mnt/sdcard for paths reported
   * to the session; a null path stays null.
   */
  private String toSdcardPath(String path)
  {
    return path != null ? path.replaceFirst(Environment.getExternalStorageDirectory().getPath(), "/mnt/sdcard") : null;
  }

  /**
   * Copies the source file into the app's external files directory under baseName followed
   * directly by extension. The nested try blocks close each stream on every exit path and attach a
   * failing close to the original error as a suppressed exception, in the manner of
   * try-with-resources.
   */
  private String copyFileToAppStorage(String sourcePath, String baseName, String extension)
  {
    File targetFile = new File(this.context.getExternalFilesDir(null), baseName + extension);
    try
    {
      FileInputStream in = new FileInputStream(new File(sourcePath));
      try
      {
        FileOutputStream out = new FileOutputStream(targetFile);
        try
        {
          // Copies in 1 KB chunks until read returns -1 at end of stream.
          byte[] buffer = new byte[1024];
          int read;
          while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
        }
        catch (Throwable writeError)
        {
          try
          {
            out.close();
          }
          catch (Throwable closeError)
          {
            writeError.addSuppressed(closeError);
          }
          throw writeError;
        }
        out.close();
      }
      catch (Throwable readError)
      {
        try
        {
          in.close();
        }
        catch (Throwable closeError)
        {
          readError.addSuppressed(closeError);
        }
        throw readError;
      }
      in.close();
    }
    catch (Exception e)
    {
      // Any open, read or write failure is logged and not rethrown.
      LogFacade.logError("MRVirtualChannelHost", e.getMessage());
    }
    // The target path is returned in every case, so callers get a path even when the copy stopped
    // early or never started.
    return targetFile.getAbsolutePath();
  }

  /**
   * A missing file counts as size 0, which the picture dispatch turns into result 1.
   */
  private long fileSizeOf(File file)
  {
    return file.exists() ? file.length() : 0L;
  }

  /**
   * Checks for sensor types 9, 1 and 2, which the Android Sensor constants define as gravity,
   * accelerometer and magnetic field. It needs gravity or accelerometer together with magnetic
   * field. getOrientationMask and getSupportedOrientationsMask use the answer to choose their
   * larger values.
   */
  private boolean hasRequiredSensors()
  {
    SensorManager sensorManager = (SensorManager)this.context.getSystemService("sensor");
    List<Sensor> gravitySensors = sensorManager.getSensorList(9);
    List<Sensor> accelerometers = sensorManager.getSensorList(1);
    List<Sensor> magneticSensors = sensorManager.getSensorList(2);
    return ((gravitySensors.size() > 0) || (accelerometers.size() > 0)) && (magneticSensors.size() > 0);
  }

  private void startCaptureRemoval(long captureId)
  {
    // The task reports back through onRemoveCaptureTaskSuccess or onRemoveCaptureTaskFailure,
    // which send the capture-removed event.
    new RemoveCaptureTask(this).execute(new RemoveCaptureTaskParams(captureId, this.context.getExternalFilesDir(null)));
  }

  /**
   * Packs input capabilities into a bit set with withBits. The mask 1 depends on navigation being
   * 3 (trackball in Android's Configuration), the mask 2 on keyboard not being 1 (no keys), the
   * mask 12 is passed with true and the mask 80 with false.
   */
  private DeviceInputInformation buildDeviceInputInformation()
  {
    Configuration configuration = this.context.getResources().getConfiguration();
    int i = 0;
    i = IntFlags.BitUtils.withBits(i, 1, configuration.navigation == 3);
    i = IntFlags.BitUtils.withBits(i, 2, configuration.keyboard != 1);
    i = IntFlags.BitUtils.withBits(i, 12, true);
    i = IntFlags.BitUtils.withBits(i, 80, false);
    return new DeviceInputInformation(i);
  }

  /**
   * Common exit for every audio capture outcome. A success code 0 whose reported file size is zero
   * or less becomes result 3, the code also used when no file could be obtained. Null files or
   * properties are replaced by empty objects before sending. audioCaptureId returns to -1 only
   * when a callback exists, since nothing is sent otherwise.
   */
  private void dispatchAudioCaptured(int result, int reason, CapturedFiles files, CapturedAudioProperties properties)
  {
    if (this.callback != null)
    {
      if ((result == 0) && (properties.getFileSize() <= 0L))
        result = 3;
      if (files == null) files = new CapturedFiles(null, null, null);
      if (properties == null) properties = new CapturedAudioProperties();
      this.callback.sendAudioCapturedEvent(result, reason, files, properties);
      this.audioCaptureId = -1L;
    }
  }

  private void dispatchCameraPictureRemoved(MRVCCmdCameraPictureRemoveRequest request, int result)
  {
    if (this.callback != null)
      this.callback.sendCameraPictureRemovedEvent(request, result);
  }

  /**
   * Results 1, 44 and 45 are sent without size or path and leave cameraPictureId set. Any other
   * result checks the file at cameraPictureFilePath: size 0 or a missing file turns it into result
   * 1, otherwise the size and the path rewritten by toSdcardPath are sent; cameraPictureId then
   * returns to -1.
   */
  private void dispatchCameraPictureTaken(int result, int reason)
  {
    if (this.callback != null)
    {
      if ((result == 1) || (result == 44) || (result == 45))
      {
        this.callback.sendCameraPictureTakenEvent(this.cameraPictureId, result, reason, 0L, null);
      }
      else
      {
        File pictureFile = new File(this.cameraPictureFilePath);
        long size = fileSizeOf(pictureFile);
        if (size <= 0L) result = 1;
        if (result == 1)
          this.callback.sendCameraPictureTakenEvent(this.cameraPictureId, result, reason, 0L, null);
        else
          this.callback.sendCameraPictureTakenEvent(this.cameraPictureId, result, reason, size, toSdcardPath(pictureFile.getPath()));
        this.cameraPictureId = -1;
      }
    }
  }

  /**
   * Records the target even without a callback, so getButtonTarget reports it afterwards.
   */
  private void dispatchButtonTargetChanged(int target)
  {
    this.buttonTarget = target;
    if (this.callback != null) this.callback.sendEventButtonTargetChanged(target, 0);
  }

  /**
   * Sent from runOrientationUpdate only when the flags are 1, always orientation first and then
   * display settings.
   */
  private void dispatchOrientationChanged() {
    if (this.callback != null)
    {
      this.callback.sendEventOrientationChanged();
      this.callback.sendEventDisplaySettingsChanged();
    }
  }

  /**
   * Same shape as the audio helper, except that a success code 0 with a file size of zero or less
   * becomes result 1; it clears the pending picture request once sent.
   */
  private void dispatchPictureCaptured(int result, int reason, CapturedFiles files, CapturedPictureProperties properties)
  {
    if (this.callback != null)
    {
      if ((result == 0) && (properties.getFileSize() <= 0L))
        result = 1;
      if (files == null) files = new CapturedFiles(null, null, null);
      if (properties == null) properties = new CapturedPictureProperties();
      this.callback.sendPictureCapturedEvent(result, reason, files, properties);
      this.pendingPictureRequest = null;
    }
  }

  private void dispatchSupportedOrientationChanged() {
    if (this.callback != null)
      this.callback.sendEventSupportedOrientationChanged();
  }

  /**
   * Forwards the transaction id with the new and the old process id; the 0 and 19 arguments are
   * fixed values.
   */
  private void dispatchVdoContextSwitched(int transactionId, int newProcessId, int oldProcessId)
  {
    if (this.callback != null)
      this.callback.sendEventVdoContextSwitched(transactionId, 0, 19, newProcessId, oldProcessId);
  }

  /**
   * Same shape as the audio helper, except that a success code 0 with a file size of zero or less
   * becomes result 2; videoCaptureId returns to -1 once sent.
   */
  private void dispatchVideoCaptured(int result, int reason, CapturedFiles files, CapturedVideoProperties properties)
  {
    if (this.callback != null)
    {
      if ((result == 0) && (properties.getFileSize() <= 0L))
        result = 2;
      if (files == null) files = new CapturedFiles(null, null, null);
      if (properties == null) properties = new CapturedVideoProperties();
      this.callback.sendVideoCapturedEvent(result, reason, files, properties);
      this.videoCaptureId = -1L;
    }
  }

  public int getButtonTargetValue()
  {
    return this.buttonTarget;
  }

  public int getSupportedOrientationsValue()
  {
    return this.supportedOrientations;
  }

  public boolean isOrientationFixed()
  {
    return this.orientationFixed;
  }

  /**
   * Completes capturePictureRequest after the camera activity returns. It reads the `_data` column
   * of the inserted MediaStore row to find the saved file. With no path it reports result 1,
   * reason 20; otherwise it gives the pending request, the path and the path's directory to
   * PicturePostProcessTask, which receives this object as its listener.
   */
  public void loadPendingCameraPicture()
  {
    // Cleared first so a path left by an earlier capture cannot be reused.
    this.cameraPictureFilePath = null;
    if (this.capturePictureUri != null)
    {
      Cursor cursor = null;
      try
      {
        String[] projection = new String[2];
        projection[0] = "_id"; projection[1] = "_data";
        cursor = this.context.getContentResolver().query(this.capturePictureUri, projection, null, null, null);
        // A failed query, including a null cursor, is swallowed by the catch and leaves the path
        // null; an empty cursor does the same through moveToFirst.
        if (cursor.moveToFirst())
          this.cameraPictureFilePath = cursor.getString(cursor.getColumnIndex(projection[1]));
      }
      catch (Exception e)
      {
      }
      finally
      {
        // Cleared in finally, so a second call without a new request finds no URI and reports a
        // failure.
        this.capturePictureUri = null;
        if (cursor != null)
          cursor.close();
      }
    }
    if (this.cameraPictureFilePath == null)
    {
      dispatchPictureCaptured(1, 20, null, null);
    }
    else
    {
      PictureCaptureRecord[] records = { new PictureCaptureRecord(this.pendingPictureRequest, this.cameraPictureFilePath, new File(org.apache.commons.io.FilenameUtils.getPath(this.cameraPictureFilePath))) };
      new PicturePostProcessTask(this).execute(records);
    }
  }

  /**
   * Reports a cancelled camera activity as result 6, reason 2 with no file; unlike
   * dispatchCameraPictureTaken it leaves cameraPictureId set.
   */
  public void notifyCameraPictureCancelled() {
    if (this.callback != null)
      this.callback.sendCameraPictureTakenEvent(this.cameraPictureId, 6, 2, 0L, null);
  }

  /**
   * This and the next two methods report a failed capture as result 6, reason 20 with empty files
   * and properties. They bypass the dispatch helpers, so the pending capture id or request is left
   * as it was.
   */
  public void notifyAudioFailed() {
    if (this.callback != null)
    {
      CapturedFiles files = new CapturedFiles(null, null, null);
      CapturedAudioProperties properties = new CapturedAudioProperties();
      this.callback.sendAudioCapturedEvent(6, 20, files, properties);
    }
  }

  public void notifyPictureFailed() {
    if (this.callback != null)
    {
      CapturedFiles files = new CapturedFiles(null, null, null);
      CapturedPictureProperties properties = new CapturedPictureProperties();
      this.callback.sendPictureCapturedEvent(6, 20, files, properties);
    }
  }

  public void notifyVideoFailed() {
    if (this.callback != null)
    {
      CapturedFiles files = new CapturedFiles(null, null, null);
      CapturedVideoProperties properties = new CapturedVideoProperties();
      this.callback.sendVideoCapturedEvent(6, 20, files, properties);
    }
  }

  /**
   * Error and success callbacks from the post-processing tasks all route into the matching
   * dispatch helper, which applies the size check and the null substitution.
   */
  @Override
  public void onAudioCaptureError(int result, int reason)
  {
    dispatchAudioCaptured(result, reason, null, null);
  }

  @Override
  public void onVideoCaptureError(int result, int reason)
  {
    dispatchVideoCaptured(result, reason, null, null);
  }

  @Override
  public void onPictureCaptureError(int result, int reason)
  {
    dispatchPictureCaptured(result, reason, null, null);
  }

  @Override
  public void onAudioCaptureSuccess(int result, int reason, CapturedFiles files, CapturedAudioProperties properties) {
    dispatchAudioCaptured(result, reason, files, properties);
  }

  @Override
  public void onPictureCaptureSuccess(int result, int reason, CapturedFiles files, CapturedPictureProperties properties)
  {
    dispatchPictureCaptured(result, reason, files, properties);
  }

  @Override
  public void onVideoCaptureSuccess(int result, int reason, CapturedFiles files, CapturedVideoProperties properties) {
    dispatchVideoCaptured(result, reason, files, properties);
  }

  /**
   * Finishes an audio capture from the URI the recorder activity returned. The `_data` path is
   * copied into app storage under the hex capture id, but only while an audio capture id is
   * pending and the extension is not null. Any failure leaves the copy path null and reports
   * result 3, reason 20. Otherwise AudioCapturePostProcessTask receives the id, the copy's path
   * and the app directory.
   */
  public void onAudioResult(Uri uri)
  {
    String str = null;
    if (uri != null)
    {
      Cursor cursor = null;
      try
      {
        String[] projection = new String[2]; projection[0] = "_id"; projection[1] = "_data";
        cursor = this.context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor.moveToFirst())
        {
          String sourcePath = cursor.getString(cursor.getColumnIndex(projection[1]));
          String extension = org.apache.commons.io.FilenameUtils.getExtension(sourcePath);
          if ((this.audioCaptureId != -1L) && (extension != null))
            str = copyFileToAppStorage(sourcePath, Long.toHexString(this.audioCaptureId), extension);
          // The file in shared storage is deleted whether or not a copy was made, for example also
          // when no capture id was pending.
          if (new File(sourcePath).delete())
            LogFacade.logInfo("MRVirtualChannelHost", "audioCaptured(): audio file successfully removed from public area");
        }
      }
      catch (Exception e)
      {
      }
      finally
      {
        if (cursor != null)
          cursor.close();
      }
    }
    if (str == null)
    {
      dispatchAudioCaptured(3, 20, null, null);
    }
    else
    {
      DownloadRecord[] records = { new DownloadRecord(this.audioCaptureId, str, this.context.getExternalFilesDir(null)) };
      new AudioCapturePostProcessTask(this).execute(records);
    }
  }

  /**
   * Finishes cameraPictureTakeRequest by resolving the camera's output row to a file path. It
   * reports result 0 when a path is known and 1 otherwise, with reason 2 both times; the size
   * check in dispatchCameraPictureTaken can still turn a 0 into a 1.
   */
  public void onCameraPictureResult()
  {
    if (this.cameraPictureUri != null)
    {
      Cursor cursor = null;
      try
      {
        String[] projection = new String[2];
        projection[0] = "_id"; projection[1] = "_data";
        cursor = this.context.getContentResolver().query(this.cameraPictureUri, projection, null, null, null);
        if (cursor.moveToFirst())
          this.cameraPictureFilePath = cursor.getString(cursor.getColumnIndex(projection[1]));
      }
      catch (Exception e)
      {
      }
      finally
      {
        // The URI is cleared in finally so the next camera request must insert a fresh row.
        this.cameraPictureUri = null;
        if (cursor != null)
          cursor.close();
      }
    }
    if (this.cameraPictureFilePath == null)
      dispatchCameraPictureTaken(1, 2);
    else
      dispatchCameraPictureTaken(0, 2);
  }

  /**
   * Finishes a video capture in the same way as onAudioResult: it resolves the path, copies the
   * file under the hex video id and deletes the source in shared storage. A failure reports result
   * 2, reason 20. Otherwise PostProcessVideoCaptureTask receives the id, the orientationMode
   * chosen at request time, the copy's path and the app directory, and reports back through the
   * two PostProcessVideoCaptureTask callbacks below.
   */
  public void onVideoResult(Uri uri)
  {
    String str = null;
    if (uri != null)
    {
      Cursor cursor = null;
      try
      {
        String[] projection = new String[2]; projection[0] = "_id"; projection[1] = "_data";
        cursor = this.context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor.moveToFirst())
        {
          String sourcePath = cursor.getString(cursor.getColumnIndex(projection[1]));
          String extension = org.apache.commons.io.FilenameUtils.getExtension(sourcePath);
          if ((this.videoCaptureId != -1L) && (extension != null))
            str = copyFileToAppStorage(sourcePath, Long.toHexString(this.videoCaptureId), extension);
          if (new File(sourcePath).delete())
            LogFacade.logInfo("MRVirtualChannelHost", "videoCaptured(): video file successfully removed from public area");
        }
      }
      catch (Exception e)
      {
      }
      finally
      {
        if (cursor != null)
          cursor.close();
      }
    }
    if (str == null)
    {
      dispatchVideoCaptured(2, 20, null, null);
    }
    else
    {
      new PostProcessVideoCaptureTask(this).execute(new PostProcessVideoCaptureTaskParams(this.videoCaptureId, this.orientationMode, str, this.context.getExternalFilesDir(null)));
    }
  }

  /**
   * Runs FileCleanupTask on the app's external files directory, the same directory that holds the
   * copied captures and the <id>.jpg pictures.
   */
  public void cleanupCaptureFiles()
  {
    FileRef[] fileRefs = { new FileRef(this.context.getExternalFilesDir(null)) };
    new FileCleanupTask().execute(fileRefs);
  }

  /**
   * Needed before any capture launch or picker request, since both read the window context or the
   * dialog manager from it.
   */
  public void setSession(IcaSessionManager session)
  {
    this.session = session;
  }

  /**
   * The video task's callbacks are passed to the normal capture listener methods, so they go
   * through dispatchVideoCaptured.
   */
  @Override
  public void onPostProcessVideoCaptureTaskSuccess(int status, int errorCode, CapturedFiles files, CapturedVideoProperties properties) {
    onVideoCaptureSuccess(status, errorCode, files, properties);
  }

  @Override
  public void onPostProcessVideoCaptureTaskFailure(int status, int errorCode) {
    onVideoCaptureError(status, errorCode);
  }

  /**
   * Removal success is reported through onCaptureStopped as result 0 and failure through
   * onCaptureStarted as result 5, both with reason 20.
   */
  @Override
  public void onRemoveCaptureTaskSuccess() {
    onCaptureStopped();
  }

  @Override
  public void onRemoveCaptureTaskFailure() {
    onCaptureStarted();
  }

  @Override
  public void onCaptureStarted()
  {
    this.callback.sendCaptureMediaRemovedEvent(5, 20);
  }

  @Override
  public void onCaptureStopped()
  {
    this.callback.sendCaptureMediaRemovedEvent(0, 20);
  }

  /**
   * Starts a new thread for each call, so the orientation listener and the events callback run off
   * the UI thread, and two quick updates may finish in either order. Value -1 means no update at
   * all. For any other value the listener gets the value, flags 1 add the orientation and display
   * events, and the supported-orientation event is always sent.
   */
  public void runOrientationUpdate(final int orientation, final int flags)
  {
    new Thread()
    {
      @Override
      public void run()
      {
        if (orientation != -1)
        {
          if (CallScope.this.orientationListener != null)
            CallScope.this.orientationListener.onOrientation(orientation);
          if (flags == 1)
            CallScope.this.dispatchOrientationChanged();
          CallScope.this.dispatchSupportedOrientationChanged();
        }
      }
    }
    .start();
  }

  public void setOrientationListener(OrientationListener orientationListener)
  {
    this.orientationListener = orientationListener;
  }

  /**
   * Builds the controller the session drives; each call returns a new controller sharing this
   * object's state. uiHandler is where most requests run, uiHandler and callTimeout go to
   * TimeoutCallable for the viewport and keyboard reads, callbackSetter receives each new events
   * callback, defaultPanning picks the default scroll mode, audioSupport 0 rejects audio capture,
   * and orientationLock 0, 1 or any other value selects the orientation defaults.
   */
  public IMobileDeviceController createDeviceController(final Handler uiHandler, final long callTimeout, final ViewportController viewportController, final ISoftKeyboard softKeyboard, final Transformer2 softKeyboardStateMapper, final CallbackSetter callbackSetter, final boolean defaultPanning, final int audioSupport, final int orientationLock)
  {
    return new IMobileDeviceController() {
      private final ViewportController scaledController;
      private final Callable viewportInfoCallable;
      private final TimeoutCallable keyboardStateCallable;
      private final Runnable batchStartRunnable;

      {
        // Viewport reads and moves inside the controller use this scale-100 wrapper, except
        // hideKeyboard and the covered-window scroll, which use the raw controller.
        scaledController = ViewportController.ViewportControllers.withScale(viewportController, 100);
        viewportInfoCallable = new TimeoutCallable(() -> fetchViewportInfo(), uiHandler, callTimeout);
        keyboardStateCallable = new TimeoutCallable(() -> readKeyboardState(softKeyboardStateMapper, softKeyboard), uiHandler, callTimeout);
        batchStartRunnable = () -> beginViewportBatch();
      }

      // Snapshot of the scaled controller; 7 is a fixed argument to createInfo.
      private ViewportInfo fetchViewportInfo() {
        return ViewportSource.ViewportInfos.createInfo(7, this.scaledController);
      }

      // Converts the keyboard's state to the session's integer code through the supplied mapper.
      private static Integer readKeyboardState(Transformer2 stateMapper, ISoftKeyboard keyboard) {
        return (Integer)stateMapper.apply(keyboard.getState());
      }

      // Paired with batchEnd in onKeyboardStateChanged, which runs when the keyboard reports its
      // new state after showKeyboard.
      private void beginViewportBatch() {
        this.scaledController.batchStart();
      }

      // Pictures are stored as <pictureId>.jpg in the app's external files directory; id -1 or a
      // missing file returns false.
      @Override
      public boolean removeCameraPicture(int pictureId)
      {
        if (pictureId != -1)
        {
          File pictureFile = new File(CallScope.this.context.getExternalFilesDir(null), pictureId + ".jpg");
          if (pictureFile.exists()) return pictureFile.delete();
        }
        return false;
      }

      // Reports result 0 when the file was deleted and 7 otherwise.
      @Override
      public void removeCameraPicture(MRVCCmdCameraPictureRemoveRequest request)
      {
        int i = 7;
        if (removeCameraPicture(request.getPictureId())) i = 0;
        CallScope.this.dispatchCameraPictureRemoved(request, i);
      }

      // Listens for battery-level changes and for power being connected or disconnected; the
      // receiver gets the handler and the callback held at the moment of registration.
      private void registerBatteryReceiverNow(Handler handler)
      {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.BATTERY_CHANGED");
        filter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
        filter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
        BatteryReceiver batteryReceiver = new BatteryReceiver(handler, CallScope.this.callback);
        if (CallScope.this.context != null) CallScope.this.context.registerReceiver(batteryReceiver, filter);
      }

      // The DIAL action opens the dialer with the number filled in and places no call itself. It
      // reports result 0 once the activity starts and 1 on any exception, including a null number
      // reaching trim().
      private void makePhoneCallNow(MRVCCmdPhoneCallRequest request)
      {
        try {
          Intent intent = new Intent("android.intent.action.DIAL");
          intent.setData(Uri.parse("tel:" + request.getPhoneNumber().trim()));
          CallScope.this.context.startActivity(intent);
          if (CallScope.this.callback != null)
          {
            CallScope.this.callback.sendEventPhoneCallStarted(request, 0);
          }
        }
        catch (Exception e)
        {
          if (CallScope.this.callback != null)
            CallScope.this.callback.sendEventPhoneCallStarted(request, 1);
        }
      }

      // Opens a messaging activity with the number and text as extras; reports 0 once started and
      // 1 on any exception.
      private void sendSmsNow(MRVCCmdMessageSmsSendRequest request)
      {
        try {
          Intent intent = new Intent("android.intent.action.VIEW", Uri.fromParts("sms", request.getPhoneNumber().trim(), null));
          intent.putExtra("address", request.getPhoneNumber().trim());
          intent.putExtra("sms_body", request.getSmsText());
          intent.setType("vnd.android-dir/mms-sms");
          CallScope.this.context.startActivity(intent);
          if (CallScope.this.callback != null)
          {
            CallScope.this.callback.sendEventSmsStarted(request, 0);
          }
        }
        catch (Exception e)
        {
          if (CallScope.this.callback != null)
            CallScope.this.callback.sendEventSmsStarted(request, 1);
        }
      }

      private void setButtonTargetNow(int target)
      {
        CallScope.this.dispatchButtonTargetChanged(target);
      }

      // Stores the new callback before handing it to the setter, so dispatches made from the
      // setter already see it.
      private void setCallbackNow(IMrVcEventsCallback newCallback, CallScope.CallbackSetter setter)
      {
        CallScope.this.callback = newCallback;
        setter.applyCallback(newCallback);
      }

      private void setScrollModeNow(int mode)
      {
        CallScope.this.applyScrollMode(mode);
      }

      // Bit 1 of the info's flags zooms to scaleToView(1) times the zoom factor, cast to int; if
      // scaleToView(1) returned 1.5 and the factor were 100, zoomTo would get 150. Bit 2 scrolls
      // the given rectangle into view.
      private void applyViewportInfo(ViewportInfo viewportInfo)
      {
        int flags = viewportInfo.getAsInt();

        if ((flags & 0x1) == 1)
        {
          int zoom = (int)(this.scaledController.scaleToView(1) * viewportInfo.getZoomFactor());
          this.scaledController.zoomTo(zoom, -1, -1);
        }

        if ((flags & 0x2) == 2)
        {
          ViewportInfo.ImmutableRect viewportRect = viewportInfo.getViewportRect();
          this.scaledController.moveToShow(viewportRect.left, viewportRect.top, viewportRect.right, viewportRect.bottom, false, false);
        }
      }

      // Non-zero flags zoom to level 0. Otherwise the origin (0, 0) centres the view and any other
      // origin moves the view's corner there. As an example of the centring, content 1000 wide
      // with viewport left 0 and right 400 gives x = (1000 - 400 - 0) / 2 = 300.
      private void applyViewportOrigin(int flags, int x, int y)
      {
        if (flags != 0) {
          this.scaledController.zoomTo(0, -1, -1);
        } else if ((x == 0) && (y == 0)) {
          // Center the viewport within the content
          Rect viewport = this.scaledController.getViewport();
          Rect2 contentSize = this.scaledController.getContentSize();
          int centerX = (contentSize.getWidth() - viewport.right - viewport.left) / 2;
          int centerY = (contentSize.getHeight() - viewport.bottom - viewport.top) / 2;
          this.scaledController.moveTo(centerX, centerY);
        } else {
          this.scaledController.moveTo(x, y);
        }
      }

      // Ends the batch started by showKeyboard in every case, and scrolls the rectangle into view
      // only when the keyboard came up, the flags contain bit 8 and the rectangle is not empty.
      private void onKeyboardStateChanged(int flags, Rect rect, ISoftKeyboard.State state)
      {
        this.scaledController.batchEnd();
        if ((state == ISoftKeyboard.State.UP) && IntFlags.BitUtils.hasAll(flags, 8) && !rect.isEmpty()) this.scaledController.moveToShow(rect.left, rect.top, rect.right, rect.bottom, true, false);
      }

      // Scrolls to the bottom when the part of the content below the view exceeds the session UI's
      // keyboard threshold: content 1200 high in an 800-high view gives offset 400, which moves
      // only if the threshold is under 400. Exceptions are swallowed, for example when no session
      // UI exists.
      private static void adjustScrollForKeyboard(ViewportController controller)
      {
        try
        {
          int offset = controller.getContentSize().getHeight() - controller.getViewport().height();
          if (offset > SessionUiController.getInstance().getSessionUi().getKeyboardThreshold()) controller.moveTo(0, offset);
        }
        catch (Exception e)
        {
        }
      }

      // Runs on the UI thread. It first refreshes ids 10 to 13 and 20 to 23 in the stored table
      // with the current viewport edges, so a later replay restores today's position. Context type
      // 0 then replays the stored table, and any other type applies the request's own items.
      // Finally it records the new process id and reports the switch with the previous one. It
      // needs the table that getDeviceDefaults creates.
      private void handleVdoContext(MRVCCmdVdoContextSetRequest request) {
        int contextType = request.getContextType();
        try
        {
          ViewportInfo.ImmutableRect viewportRect = ((ViewportInfo)this.viewportInfoCallable.call()).getViewportRect();
          CallScope.this.vdoContextValues.put(10, Integer.valueOf(viewportRect.top));
          CallScope.this.vdoContextValues.put(11, Integer.valueOf(viewportRect.left));
          CallScope.this.vdoContextValues.put(12, Integer.valueOf(viewportRect.bottom));
          CallScope.this.vdoContextValues.put(13, Integer.valueOf(viewportRect.right));
          CallScope.this.vdoContextValues.put(20, Integer.valueOf(viewportRect.top));
          CallScope.this.vdoContextValues.put(21, Integer.valueOf(viewportRect.left));
          CallScope.this.vdoContextValues.put(22, Integer.valueOf(viewportRect.bottom));
          CallScope.this.vdoContextValues.put(23, Integer.valueOf(viewportRect.right));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }

        if (contextType == 0)
          applyVdoContextValues(null, this.scaledController);
        else {
          applyVdoContextValues(request.getItems(), this.scaledController);
        }
        int previousProcessId = CallScope.this.processId;
        CallScope.this.processId = request.getProcessId();
        CallScope.this.dispatchVdoContextSwitched(request.getVdCommandHeader().getTransactionId(), CallScope.this.processId, previousProcessId);
      }

      // Applies VDO context values keyed by MRVC context id; falls back to the stored defaults
      private void applyVdoContextValues(Hashtable contextValues, ViewportController controller)
      {
        // Starts from the current viewport edges and session size, then lets each key overwrite
        // part of that state before anything is applied. Hashtable iteration order is not defined,
        // so when keys 2 and 3 both set the orientation information, whichever comes last decides.
        ViewportInfo.ImmutableRect viewportRect;
        ViewportInfo.ImmutableRect sessionSize;
        try {
          ViewportInfo viewportInfo = (ViewportInfo)this.viewportInfoCallable.call();
          viewportRect = viewportInfo.getViewportRect();
          sessionSize = viewportInfo.getSessionSize();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
        OrientationInformation orientationInfo = new OrientationInformation();
        int originTop = viewportRect.top;
        int originLeft = viewportRect.left;
        int bottom = viewportRect.bottom;
        int right = viewportRect.right;
        int height = sessionSize.height();
        int width = sessionSize.width();
        // A null argument means the stored table built by getDeviceDefaults and refreshed by
        // handleVdoContext.
        Hashtable values = CallScope.this.vdoContextValues;
        if (contextValues != null)
          values = contextValues;
        Iterator iterator = values.keySet().iterator();
        int top = originTop;
        int left = originLeft;
        boolean orientationsGiven = false;
        int orientations = 0;
        boolean keyboardShown = false;
        boolean clientViewportChanged = false;
        int clientX = 0;
        int clientY = 0;
        while (iterator.hasNext()) {
          Integer key = (Integer)iterator.next();
          int value = ((Integer)values.get(key)).intValue();
          switch (key)
          {
          // Key 2 gives a single orientation with flags 1; key 3 switches to flags 2 only for
          // value 2 and ignores other values.
          case 2:
            orientationInfo.setOrientationFlags(1);
            orientationInfo.setOrientation(value);
            break;
          case 3:
            if (value == 2)
            {
              orientationInfo.setOrientationFlags(2);
              orientationInfo.setOrientation(0);
            }
            break;
          // Scroll mode and button target take effect immediately, during the loop, not after it.
          case 4:
            setScrollModeNow(value);
            break;
          case 5:
            setButtonTargetNow(value);
            break;
          // Key 9 (stored as zoom factor 100) is accepted and ignored.
          case 9:
            break;
          // Keys 10 to 13 replace the rectangle to show; keys 14 and 15 replace the origin moved
          // to afterwards.
          case 10:
            top = value;
            break;
          case 11:
            left = value;
            break;
          case 12:
            bottom = value;
            break;
          case 13:
            right = value;
            break;
          case 14:
            originLeft = value;
            break;
          case 15:
            originTop = value;
            break;
          // Bit 2 of the value shows the keyboard and anything else hides it; a hidden keyboard
          // makes the controller refresh after the rectangle is shown.
          case 17:
            if ((value & 0x2) == 2) {
              softKeyboard.show2(ISoftKeyboard.StateListener.NO_OP_LISTENER);
              keyboardShown = true;
            } else {
              softKeyboard.hide2(ISoftKeyboard.StateListener.NO_OP_LISTENER);
              keyboardShown = false;
            }
            break;
          case 20:
            if ((value > 0) && (value < clientY)) {
              height = viewportRect.height() + value;
              clientY = value;
              clientViewportChanged = true;
            }
            break;
          case 21:
            if ((value > 0) && (value < clientX)) {
              width = viewportRect.width() + value;
              clientX = value;
              clientViewportChanged = true;
            }
            break;
          // A bottom or right edge beyond the current height or width enlarges the client
          // rectangle. With viewport height 800, session height 900 and value 1000, clientY
          // becomes 200 and the height 1000.
          case 22:
            if ((value > 0) && (value > height)) {
              clientY = value - viewportRect.height();
              height = value;
              clientViewportChanged = true;
            }
            break;
          case 23:
            if ((value > 0) && (value > width)) {
              clientX = value - viewportRect.width();
              width = value;
              clientViewportChanged = true;
            }
            break;
          // A mask under key 24 overrides keys 2 and 3, because it selects applyOrientationFlags
          // after the loop. getDeviceDefaults always stores key 24, so replaying the stored table
          // always takes the mask path.
          case 24:
            orientations = value;
            orientationsGiven = true;
            break;
          // Unknown ids are logged and skipped, so the remaining keys still apply.
          default:
            LogFacade.logWarningSimple("MRVirtualChannelHost", "Unrecognised VDO Context ID: " + key);
          }

        }

        if (orientationsGiven)
          CallScope.this.applyOrientationFlags(orientations);
        else {
          CallScope.this.applyOrientationInfo(orientationInfo);
        }
        // Order matters: the rectangle is shown first, then the origin move overrides its
        // position, and a changed client rectangle is shown last.
        controller.moveToShow(left, top, right, bottom, false, true);
        if (!keyboardShown) controller.refresh();
        controller.moveTo(originLeft, originTop);
        if (clientViewportChanged) controller.moveToShow(clientX, clientY, width, height, false, false);
      }

      // Fails at once with result 44 when SD-card access level is 0 and with 45 when external
      // storage is not mounted. Otherwise, on the UI thread, it inserts a MediaStore image row
      // titled with the picture id, launches the camera with that row as output under request code
      // 1000, and only then records the id. Any exception reports result 1, reason 2.
      // onCameraPictureResult handles the outcome.
      @Override
      public void cameraPictureTakeRequest(final int pictureId)
      {
        String storageState = Environment.getExternalStorageState();
        if (CDMVirtualDriver.getSdcardAccessLevel() == 0)
          CallScope.this.dispatchCameraPictureTaken(44, 0);
        else if (!"mounted".equalsIgnoreCase(storageState))
          CallScope.this.dispatchCameraPictureTaken(45, 0);
        else
          uiHandler.post(new Runnable()
          {
            @Override
            public void run() {
              try {
                ContentValues values = new ContentValues();
                values.put("title", "" + pictureId);
                values.put("description", "Image capture by camera");
                CallScope.this.cameraPictureUri = CallScope.this.context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                intent.putExtra("output", CallScope.this.cameraPictureUri);
                intent.putExtra("android.intent.extra.videoQuality", 1);
                ActivityForResultInterface.launchForResult(intent, 1000, CallScope.this.session.getWindowContextInstance());
                CallScope.this.cameraPictureId = pictureId;
              } catch (Exception e) {
                CallScope.this.dispatchCameraPictureTaken(1, 2);
              }
            }
          });
      }

      // Checks SD-card access (44), mounted storage (45) and audioSupport 0 (7, reason 20) before
      // posting the launch to the UI thread. A positive duration limit is passed to the recorder.
      // queryIntentActivities with 65536 (MATCH_DEFAULT_ONLY) checks that some activity handles
      // the intent. The capture id is stored only after the launch with request code 1003, so
      // onAudioResult can name the copy. No handler or ActivityNotFoundException give 3 with
      // reason 0, and other exceptions give 3 with reason 20.
      @Override
      public void captureAudioRequest(final MRVCCmdCaptureAudioRequest request)
      {
        String storageState = Environment.getExternalStorageState();
        if (CDMVirtualDriver.getSdcardAccessLevel() == 0)
          CallScope.this.dispatchAudioCaptured(44, 0, null, null);
        else if (!"mounted".equalsIgnoreCase(storageState))
          CallScope.this.dispatchAudioCaptured(45, 0, null, null);
        else if (audioSupport == 0)
          CallScope.this.dispatchAudioCaptured(7, 20, null, null);
        else
          uiHandler.post(new Runnable()
          {
            @Override
            public void run() {
              try {
                Intent intent = new Intent("android.provider.MediaStore.RECORD_SOUND");
                int durationLimit = request.getDurationLimit();
                if (durationLimit > 0) intent.putExtra("android.intent.extra.durationLimit", durationLimit);
                if (CallScope.this.context.getPackageManager().queryIntentActivities(intent, 65536).size() > 0)
                {
                  ActivityForResultInterface.launchForResult(intent, 1003, CallScope.this.session.getWindowContextInstance());
                  CallScope.this.audioCaptureId = request.getCaptureId();
                } else {
                  CallScope.this.dispatchAudioCaptured(3, 0, null, null);
                }
              }
              catch (ActivityNotFoundException e)
              {
                CallScope.this.dispatchAudioCaptured(3, 0, null, null);
              }
              catch (Exception e) {
                CallScope.this.dispatchAudioCaptured(3, 20, null, null);
              }
            }
          });
      }

      // The request is stored before the checks so PictureCaptureRecord can carry it later. The
      // camera writes to a MediaStore row titled with the hex capture id, launched with request
      // code 1001, and loadPendingCameraPicture completes the flow. Failures report 44 or 45 for
      // storage, 3 when no camera activity exists, and 1 with reason 20 for other exceptions.
      @Override
      public void capturePictureRequest(final MRVCCmdCapturePictureRequest request)
      {
        CallScope.this.pendingPictureRequest = request;
        String storageState = Environment.getExternalStorageState();
        if (CDMVirtualDriver.getSdcardAccessLevel() == 0)
          CallScope.this.dispatchPictureCaptured(44, 0, null, null);
        else if (!"mounted".equalsIgnoreCase(storageState))
          CallScope.this.dispatchPictureCaptured(45, 0, null, null);
        else
          uiHandler.post(new Runnable()
          {
            @Override
            public void run() {
              try {
                ContentValues values = new ContentValues();
                values.put("title", Long.toHexString(request.getCaptureId()));
                CallScope.this.capturePictureUri = CallScope.this.context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                intent.putExtra("output", CallScope.this.capturePictureUri);
                if (CallScope.this.context.getPackageManager().queryIntentActivities(intent, 65536).size() > 0)
                  ActivityForResultInterface.launchForResult(intent, 1001, CallScope.this.session.getWindowContextInstance());
                else
                  CallScope.this.dispatchPictureCaptured(3, 0, null, null);
              }
              catch (ActivityNotFoundException e)
              {
                CallScope.this.dispatchPictureCaptured(3, 0, null, null);
              }
              catch (Exception e) {
                CallScope.this.dispatchPictureCaptured(1, 20, null, null);
              }
            }
          });
      }

      // Deletion runs off the calling thread in RemoveCaptureTask.
      @Override
      public void captureRemoveRequest(long captureId)
      {
        CallScope.this.startCaptureRemoval(captureId);
      }

      // Quality 0 or above 25 asks for video quality 1 with orientationMode 100. Any other value,
      // including negatives, asks for quality 0 with mode 25. For example, quality 50 gives 1 and
      // 100, and quality 10 gives 0 and 25. The capture id is stored after the launch with request
      // code 1002, and exceptions other than ActivityNotFoundException report 2, reason 20.
      @Override
      public void captureVideoRequest(final MRVCCmdCaptureVideoRequest request)
      {
        String storageState = Environment.getExternalStorageState();
        if (CDMVirtualDriver.getSdcardAccessLevel() == 0)
          CallScope.this.dispatchVideoCaptured(44, 0, null, null);
        else if (!"mounted".equalsIgnoreCase(storageState))
          CallScope.this.dispatchVideoCaptured(45, 0, null, null);
        else
          uiHandler.post(new Runnable()
          {
            @Override
            public void run() {
              try {
                Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
                int durationLimit = request.getDurationLimit();
                if (durationLimit > 0) intent.putExtra("android.intent.extra.durationLimit", durationLimit);
                int quality = request.getQuality();
                if ((quality == 0) || (quality > 25)) {
                  intent.putExtra("android.intent.extra.videoQuality", 1);
                  CallScope.this.orientationMode = 100;
                } else {
                  intent.putExtra("android.intent.extra.videoQuality", 0);
                  CallScope.this.orientationMode = 25;
                }
                if (CallScope.this.context.getPackageManager().queryIntentActivities(intent, 65536).size() > 0)
                {
                  ActivityForResultInterface.launchForResult(intent, 1002, CallScope.this.session.getWindowContextInstance());
                  CallScope.this.videoCaptureId = request.getCaptureId();
                } else {
                  CallScope.this.dispatchVideoCaptured(3, 0, null, null);
                }
              }
              catch (ActivityNotFoundException e)
              {
                CallScope.this.dispatchVideoCaptured(3, 0, null, null);
              }
              catch (Exception e) {
                CallScope.this.dispatchVideoCaptured(2, 20, null, null);
              }
            }
          });
      }

      // Only button 1 has a configurable target; every other button reports 0.
      @Override
      public int getButtonTarget(int button)
      {
        return button == 1 ? CallScope.this.getButtonTargetValue() : 0;
      }

      // Uses the same <pictureId>.jpg naming as removeCameraPicture; a missing file gives null,
      // and 0 from the next method.
      @Override
      public String getCameraImageFileLocation(int pictureId)
      {
        File pictureFile = new File(CallScope.this.context.getExternalFilesDir(null), pictureId + ".jpg");
        return pictureFile.exists() ? pictureFile.getPath() : null;
      }

      @Override
      public long getCameraPictureSize(int pictureId)
      {
        File pictureFile = new File(CallScope.this.context.getExternalFilesDir(null), pictureId + ".jpg");
        return pictureFile.exists() ? pictureFile.length() : 0L;
      }

      // Panning gives 2, which applyScrollMode maps to pan mode; otherwise 1 maps to scroll mode.
      @Override
      public int getDefaultScrollMode()
      {
        return defaultPanning ? 2 : 1;
      }

      // Builds the reported defaults and, for each call, a fresh vdoContextValues table holding
      // the same values under their context ids, replacing any earlier table. orientationLock 0
      // gives orientation 0 with flags 2, 1 gives orientation 1 with flags 1, and any other value
      // gives orientation 7 with flags 1. The supported mask is 3 for lock 2, 12 for lock 1 and 15
      // otherwise. A failing viewport read is rethrown unchecked and leaves the table partly
      // filled.
      @Override
      public DeviceDefaults getDeviceDefaults()
      {
        CallScope.this.vdoContextValues = new Hashtable();

        DeviceDefaults defaults = new DeviceDefaults();
        // Fixed flags value 254 and receiver control 0 are sent as they are.
        defaults.setDeviceDefaultsFlags(254);
        defaults.setReceiverControl(0);

        defaults.setScrollMode(getDefaultScrollMode());
        CallScope.this.vdoContextValues.put(4, defaults.getScrollMode());
        CallScope.this.vdoContextValues.put(5, 2);
        if (orientationLock == 0) {
          defaults.setDeviceOrientation(0);
          defaults.setAppOrientation(0);
          defaults.setOrientationFlags(2);
        }
        else {
          if (orientationLock == 1) {
            defaults.setDeviceOrientation(1);
            defaults.setAppOrientation(1);
          }
          else {
            defaults.setDeviceOrientation(7);
            defaults.setAppOrientation(7);
          }
          defaults.setOrientationFlags(1);
        }
        CallScope.this.vdoContextValues.put(2, Integer.valueOf(defaults.getAppOrientation()));
        CallScope.this.vdoContextValues.put(3, Integer.valueOf(defaults.getOrientationFlags()));

        defaults.setZoomFactor(100);
        CallScope.this.vdoContextValues.put(9, Integer.valueOf(defaults.getZoomFactor()));

        defaults.setKeyboardType(2);
        // Keyboard flags are 4 when the keyboard is up and 0 otherwise, and are stored under key
        // 17.
        defaults.setKeyboardFlags(softKeyboard.getState() == ISoftKeyboard.State.UP ? 4 : 0);
        defaults.setKeyboardAutoCaps(0);
        defaults.setKeyboardReturnKey(1);
        CallScope.this.vdoContextValues.put(17, Integer.valueOf(defaults.getKeyboardFlags()));

        defaults.setViewportOriginX(0);
        defaults.setViewportOriginY(0);
        defaults.setViewportFlags(0);
        CallScope.this.vdoContextValues.put(14, Integer.valueOf(defaults.getViewportOriginX()));
        CallScope.this.vdoContextValues.put(15, Integer.valueOf(defaults.getViewportOriginY()));

        // The server viewport is the current rectangle, while the client viewport is the display
        // view size at origin 0, 0; keys 20 to 23 still store the rectangle's edges.
        try {
          ViewportInfo viewportInfo = (ViewportInfo)this.viewportInfoCallable.call();
          ViewportInfo.ImmutableRect viewportRect = viewportInfo.getViewportRect();
          ViewportInfo.ImmutableDimension displayViewSize = viewportInfo.getDisplayViewSize();
          defaults.setServerViewportX(viewportRect.left);
          defaults.setServerViewportY(viewportRect.top);
          defaults.setServerViewportWidth(viewportRect.width());
          defaults.setServerViewportHeight(viewportRect.height());
          CallScope.this.vdoContextValues.put(10, Integer.valueOf(viewportRect.top));
          CallScope.this.vdoContextValues.put(11, Integer.valueOf(viewportRect.left));
          CallScope.this.vdoContextValues.put(12, Integer.valueOf(viewportRect.bottom));
          CallScope.this.vdoContextValues.put(13, Integer.valueOf(viewportRect.right));

          defaults.setClientViewportX(0);
          defaults.setClientViewportY(0);
          defaults.setClientViewportWidth(displayViewSize.x);
          defaults.setClientViewportHeight(displayViewSize.y);
          CallScope.this.vdoContextValues.put(20, Integer.valueOf(viewportRect.top));
          CallScope.this.vdoContextValues.put(21, Integer.valueOf(viewportRect.left));
          CallScope.this.vdoContextValues.put(22, Integer.valueOf(viewportRect.bottom));
          CallScope.this.vdoContextValues.put(23, Integer.valueOf(viewportRect.right));
        }
        catch (Exception e) {
          throw new RuntimeException(e);
        }

        if (orientationLock == 2)
          defaults.setSupportedOrientations(3);
        else if (orientationLock == 1)
          defaults.setSupportedOrientations(12);
        else {
          defaults.setSupportedOrientations(15);
        }
        CallScope.this.vdoContextValues.put(24, Integer.valueOf(defaults.getSupportedOrientations()));
        return defaults;
      }

      @Override
      public DeviceInputInformation getDeviceInputInformation()
      {
        return CallScope.this.buildDeviceInputInformation();
      }

      // Reads the default display's metrics through the window service and pairs them with the
      // current orientation code.
      @Override
      public MrVcDisplayInfo getDisplayInfo()
      {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)CallScope.this.context.getSystemService("window");
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int orientation = ReceiverViewUtils.getCurrentOrientation(CallScope.this.context);
        return new MrVcDisplayInfo(metrics, orientation);
      }

      // Combines the current input capabilities with the mapped keyboard state; checked exceptions
      // from the read are rethrown unchecked.
      @Override
      public KeyboardStateInformation getKeyboardStateInformation()
      {
        try
        {
          return new KeyboardStateInformation(getDeviceInputInformation(), (Integer)this.keyboardStateCallable.call());
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }

      // Any non-zero orientationLock always reports flags 1. With lock 0, flags 1 stay 1 and every
      // other value, including the initial 0, reports 2. An error is logged and the partly filled
      // information is still returned.
      @Override
      public OrientationInformation getOrientationInfo()
      {
        OrientationInformation orientationInfo = new OrientationInformation();
        try {
          orientationInfo.setOrientation(ReceiverViewUtils.getCurrentOrientation(CallScope.this.context));
          if (orientationLock == 0)
          {
            if (CallScope.this.orientationFlags == 1)
              orientationInfo.setOrientationFlags(1);
            else
              orientationInfo.setOrientationFlags(2);
          }
          else
            orientationInfo.setOrientationFlags(1);
        }
        catch (Throwable t)
        {
          LogFacade.logError("MRVirtualChannelHost", LogFacade.describeThrowable(t));
        }
        return orientationInfo;
      }

      // The two masks differ only in the 512 bit, which is present when hasRequiredSensors is
      // true.
      @Override
      public int getOrientationMask()
      {
        if (CallScope.this.hasRequiredSensors())
          return 831;
        return 319;
      }

      @Override
      public int getPickerControlState()
      {
        return (CallScope.this.pickerDialog == null) || (!CallScope.this.pickerDialog.isShowing()) ? 0 : 1;
      }

      // Only the SCROLL_MODE flag maps to 1; every other mode reports 3.
      @Override
      public int getScrollMode()
      {
        switch (CallScope.this.scrollMode.getCurrentMode().getFlags())
        {
        case SCROLL_MODE:
          return 1;
        }
        return 3;
      }

      @Override
      public int getSupportedInputRemapMask()
      {
        return 1;
      }

      @Override
      public int getSupportedOrientations()
      {
        return CallScope.this.supportedOrientations;
      }

      // With the sensors it reports all four bits; without them it reports the single bit for the
      // current orientation, using the same 1, 2, 3, 4 to 4, 8, 1, 2 mapping as
      // applyOrientationInfo, and 0 for any other orientation.
      @Override
      public int getSupportedOrientationsMask()
      {
        if (CallScope.this.hasRequiredSensors()) {
          return 15;
        }

        int orientation = ReceiverViewUtils.getCurrentOrientation(CallScope.this.context);
        if (orientation == 1) return 4;
        if (orientation == 2) return 8;
        if (orientation == 3) return 1;
        if (orientation == 4) return 2;
        return 0;
      }

      @Override
      public int getSupportedScrollModes()
      {
        return 7;
      }

      @Override
      public ViewportInfo getViewportInfo() {
        try {
          return (ViewportInfo)this.viewportInfoCallable.call();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }

      // Flag 1 means only part of the session is visible; the origin is the viewport's left and
      // top.
      @Override
      public ViewportOriginInfo getViewportOriginInfo()
      {
        try {
          ViewportInfo viewportInfo = (ViewportInfo)this.viewportInfoCallable.call();
          ViewportInfo.ImmutableRect viewportRect = viewportInfo.getViewportRect();
          return new ViewportOriginInfo(!viewportInfo.isDisplayingWholeSession() ? 1 : 0, viewportRect.left, viewportRect.top);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }

      // Handled on the UI thread, where the viewport and keyboard changes are made.
      @Override
      public void handleVdoContextSetRequest(final MRVCCmdVdoContextSetRequest request)
      {
        uiHandler.post(new Runnable()
        {
          @Override
          public void run() {
            handleVdoContext(request);
          }
        });
      }

      // Runs on the calling thread and refreshes the raw, unscaled controller.
      @Override
      public void hideKeyboard()
      {
        softKeyboard.hide2(ISoftKeyboard.StateListener.NO_OP_LISTENER);
        viewportController.refresh();
      }

      // Dismisses whichever picker dialog is showing, on the UI thread, and drops the reference so
      // the picker state reads 0.
      @Override
      public void hidePickerControl(int controlId)
      {
        uiHandler.post(new Runnable()
        {
          @Override
          public void run() {
            if ((CallScope.this.pickerDialog != null) && (CallScope.this.pickerDialog.isShowing()))
            {
              CallScope.this.pickerDialog.getDialog().dismiss();
              CallScope.this.pickerDialog = null;
            }
          }
        });
      }

      @Override
      public void makePhoneCall(final MRVCCmdPhoneCallRequest request)
      {
        uiHandler.post(new Runnable()
        {
          @Override
          public void run() {
            makePhoneCallNow(request);
          }
        });
      }

      @Override
      public void registerBatteryReceiver()
      {
        uiHandler.post(new Runnable()
        {
          @Override
          public void run() {
            registerBatteryReceiverNow(uiHandler);
          }
        });
      }

      // Deletes up to three files. The result is the delete outcome for the last of the three
      // paths that exists, and false when none of them exists.
      @Override
      public boolean removeFilteredCapture(CapturedFiles files)
      {
        boolean deleted = false;

        if (files.getCaptureFilePath() != null)
        {
          File file = new File(files.getCaptureFilePath());
          if (file.exists()) deleted = file.delete();
        }
        if (files.getMetadataFilePath() != null)
        {
          File file = new File(files.getMetadataFilePath());
          if (file.exists()) deleted = file.delete();
        }
        if (files.getThumbnailFilePath() != null)
        {
          File file = new File(files.getThumbnailFilePath());
          if (file.exists()) deleted = file.delete();
        }
        return deleted;
      }

      @Override
      public void sendSms(final MRVCCmdMessageSmsSendRequest request)
      {
        uiHandler.post(new Runnable()
        {
          @Override
          public void run() {
            sendSmsNow(request);
          }
        });
      }

      @Override
      public void setButtonTarget(final int target) {
        uiHandler.post(new Runnable()
        {
          @Override
          public void run() {
            setButtonTargetNow(target);
          }
        });
      }

      // The callback is stored only when the posted runnable runs, so events dispatched before
      // then still see the previous or null callback.
      @Override
      public void setMrVcEventsCallback(final IMrVcEventsCallback eventsCallback)
      {
        uiHandler.post(new Runnable()
        {
          @Override
          public void run() {
            setCallbackNow(eventsCallback, callbackSetter);
          }
        });
      }

      // Runs on the calling thread, unlike most setters here, so its orientation thread starts
      // immediately.
      @Override
      public void setOrientationInfo(OrientationInformation orientationInfo)
      {
        CallScope.this.applyOrientationInfo(orientationInfo);
      }

      @Override
      public void setScrollMode(final int mode)
      {
        uiHandler.post(new Runnable()
        {
          @Override
          public void run() {
            setScrollModeNow(mode);
          }
        });
      }

      @Override
      public void setSupportedOrientations(int orientations) {
        CallScope.this.applyOrientationFlags(orientations);
      }

      @Override
      public void setViewportInfo(final ViewportInfo viewportInfo)
      {
        uiHandler.post(new Runnable()
        {
          @Override
          public void run() {
            applyViewportInfo(viewportInfo);
          }
        });
      }

      // The origin values are read on the calling thread and only the viewport move is posted.
      @Override
      public void setViewportOriginInfo(ViewportOriginInfo originInfo)
      {
        final int flags = originInfo.getAsInt();
        final int x = originInfo.getX();
        final int y = originInfo.getY();
        uiHandler.post(new Runnable()
        {
          @Override
          public void run() {
            applyViewportOrigin(flags, x, y);
          }
        });
      }

      // batchStart is posted to the UI thread while show2 is called directly; the state listener
      // ends the batch through onKeyboardStateChanged.
      @Override
      public void showKeyboard(final int flags, final Rect rect) {
        uiHandler.post(this.batchStartRunnable);
        softKeyboard.show2(state -> onKeyboardStateChanged(flags, rect, state));
      }

      // Replaces any showing picker with a new dialog on the UI thread. It reports state 1 with
      // the current index after queueing the dialog, state 2 with the chosen index on a click,
      // followed by dismissal, and state 4 with the original index on cancel. The request is
      // stored on the calling thread, so the listeners use the control id of the newest request.
      @Override
      public void showPickerControl(final MRVCCmdPickerControlShowRequest request)
      {
        CallScope.this.pickerRequest = request;
        uiHandler.post(new Runnable()
        {
          @Override
          public void run() {
            if ((CallScope.this.pickerDialog != null) && (CallScope.this.pickerDialog.isShowing()))
            {
              CallScope.this.pickerDialog.getDialog().dismiss();
              CallScope.this.pickerDialog = null;
            }
            CallScope.this.pickerDialog = new AlertDialogWrapper();
            String title = request.getTitle();
            // The title is set only when it is non-null and non-empty.
            if ((title != null) && (!"".equals(title))) CallScope.this.pickerDialog.setTitle(title);
            CallScope.this.pickerDialog.setItems((String[])CallScope.this.pickerRequest.getListItems().toArray(new String[0]), request.getCurListItemIndex(), new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                if (CallScope.this.callback != null)
                  CallScope.this.callback.sendEventPickerControlStateChanged(CallScope.this.pickerRequest.getControlId(), 2, 0, which);
                if ((CallScope.this.pickerDialog != null) && (CallScope.this.pickerDialog.isShowing()))
                {
                  CallScope.this.pickerDialog.getDialog().dismiss();
                  CallScope.this.pickerDialog = null;
                }
              }
            });
            CallScope.this.pickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                if (CallScope.this.callback != null)
                  CallScope.this.callback.sendEventPickerControlStateChanged(CallScope.this.pickerRequest.getControlId(), 4, 0, request.getCurListItemIndex());
              }
            });
            CallScope.this.session.getWindowManager().getDialogManager().enqueueDialogRequest(CallScope.this.pickerDialog);
            if (CallScope.this.callback != null)
              CallScope.this.callback.sendEventPickerControlStateChanged(CallScope.this.pickerRequest.getControlId(), 1, 0, request.getCurListItemIndex());
          }
        });
      }

      // When covered, it brings the keyboard up if it is not already and after 300 ms checks
      // whether the raw controller needs scrolling to the bottom; when uncovered, it hides the
      // keyboard.
      @Override
      public void updateCoveredWindowState(boolean covered, Rect rect) {
        if (covered)
        {
          if (softKeyboard.getState() != ISoftKeyboard.State.UP) softKeyboard.show2(ISoftKeyboard.StateListener.NO_OP_LISTENER);
          uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
              adjustScrollForKeyboard(viewportController);
            }
          }

          , 300L);
        } else {
          softKeyboard.hide2(ISoftKeyboard.StateListener.NO_OP_LISTENER);
        }
      }
    };
  }

  /**
   * Mode 1 selects scroll mode; any other value, including 2 and 3, selects pan mode.
   */
  void applyScrollMode(int mode)
  {
    if (mode == 1)
      this.scrollMode.setCurrentMode(this.scrollMode.getScrollMode());
    else
      this.scrollMode.setCurrentMode(this.scrollMode.getPanMode());
  }

  /**
   * Receives the orientation value chosen by runOrientationUpdate, on that method's background
   * thread.
   */
  public static abstract interface OrientationListener
  {
    public abstract void onOrientation(int orientation);
  }

  /**
   * Called with each events callback after it has been stored in this object.
   */
  public static abstract interface CallbackSetter
  {
    public abstract void applyCallback(IMrVcEventsCallback callback);
  }
}
