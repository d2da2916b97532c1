/*
 * Bridges a remote session's mobile-receiver commands to Android device features: screen
 * orientation, viewport scrolling and zoom, the soft keyboard, picker dialogs, SMS and dialer
 * intents, and camera, audio and video capture. getMobileReceiverCallback returns an anonymous
 * controller whose methods mostly post work onto the supplied Handler and report outcomes through
 * the IMrVcEventsCallback stored by setMrVcEventsCallback. Capture requests launch an external
 * activity and save their pending state in fields; the public picture, audio and video result
 * methods later read that state, copy the media into the app's external files directory and hand
 * it to an async post-processing task, whose callbacks send the final event. getDeviceDefaults
 * builds a table of default VDO items that handleVdoContextSetRequest later merges with the
 * server's items, so it must run first.
 */
package com.pelvaro.client.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
import android.util.Log;

import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.gui.asynctasks.AsyncTaskCallbackInterfaces;
import com.pelvaro.client.gui.asynctasks.CleanUpFilesTask;
import com.pelvaro.client.gui.asynctasks.PostProcessAudioCaptureTask;
import com.pelvaro.client.gui.asynctasks.PostProcessPictureCaptureTask;
import com.pelvaro.client.gui.asynctasks.PostProcessVideoCaptureTask;
import com.pelvaro.client.gui.asynctasks.RemoveCaptureTask;
import com.pelvaro.client.gui.asynctasks.parameters.CleanUpFilesTaskParams;
import com.pelvaro.client.gui.asynctasks.parameters.PostProcessAudioCaptureTaskParams;
import com.pelvaro.client.gui.asynctasks.parameters.PostProcessPictureCaptureTaskParams;
import com.pelvaro.client.gui.asynctasks.parameters.PostProcessVideoCaptureTaskParams;
import com.pelvaro.client.gui.asynctasks.parameters.RemoveCaptureTaskParams;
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
import com.pelvaro.client.util.CtxFunction;
import com.pelvaro.client.util.IFlagSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the post-processing and removal callback interfaces so the async tasks started here
 * report back to this object, which converts their outcome into the matching event on the events
 * callback.
 */
public class MobileReceiverVirtualChannelHost implements
			AsyncTaskCallbackInterfaces.PostProcessPictureCaptureCallbacks,	AsyncTaskCallbackInterfaces.PostProcessAudioCaptureCallbacks,
			AsyncTaskCallbackInterfaces.PostProcessVideoCaptureCallbacks, AsyncTaskCallbackInterfaces.RemoveCaptureCallbacks
{
	/**
	 * Request codes passed to startActivityForResult; whoever receives the activity results has to
	 * match on these four values to tell the launches apart and call the right result method.
	 */
	public static final int TAKE_PICTURE_ACTIVITY_REQUEST_CODE = 1000;
	public static final int CAPTURE_PICTURE_ACTIVITY_REQUEST_CODE = 1001;
	public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 1002;
	public static final int CAPTURE_AUDIO_ACTIVITY_REQUEST_CODE = 1003;

	private static final String TAG = "MRVirtualChannelHost";

	private static final String SMS_TYPE = "vnd.android-dir/mms-sms";
	private static final String TOKEN_SMS = "sms";
	private static final String TOKEN_SMS_ADDRESS = "address";
	private static final String TOKEN_SMS_BODY = "sms_body";
	private static final String TOKEN_TEL = "tel:";

	private static final int CAMERA_PICTURE_HIGH_QUALITY = 1;
	/**
	 * -1 marks "no pending request"; the send methods reset the picture, audio and video ids to
	 * these values once the result has been reported, and removeCameraPicture refuses to act on
	 * it.
	 */
	private static final int INVALID_PICTURE_ID = -1;
	private static final long INVALID_CAPTURE_ID = -1;
	private static final String CAPTURE_EXTENSION_JPG = ".jpg";
	/**
	 * Greedy matching keeps only the last dot and trailing word characters as group 1, e.g.
	 * "/sdcard/DCIM/x.3gp.jpg" gives ".jpg"; a path with no extension does not match, and the
	 * callers then skip copying the capture.
	 */
	private static final Pattern FILE_EXTENSION_PATTERN = Pattern.compile("[^\\s]+(\\.\\w+)$"); // process any previous dot, i.e. xyz.3gp.jpg

	private final Activity m_activity;
	private final ScrollMode m_scrollMode;
	/**
	 * Null until the runnable posted by setMrVcEventsCallback runs; the private send helpers check
	 * for null, so any event produced before binding is dropped rather than queued.
	 */
	private IMrVcEventsCallback m_mrvcEventsCallback;
	/**
	 * Read by the picker dialog's listeners when they fire, so they report the control id of the
	 * most recently stored command.
	 */
	private MRVCCmdPickerControlShowRequest m_pickerControlCmd;
	private AlertDialog m_pickerControlDialog;
	/**
	 * Created afresh by every getDeviceDefaults call and read by handleVdoContextSetRequest and
	 * setVdoContext; those two dereference it directly, so getDeviceDefaults must have been called
	 * before any VDO context request arrives.
	 */
	private Hashtable<Integer, Integer> m_vdoDefaultItems;

	/**
	 * Starts at 2, the same value getDeviceDefaults records for VDO key 5, so restoring defaults
	 * leaves the target unchanged.
	 */
	private int m_backButtonTarget = 2;

	/**
	 * Set together by cameraPictureTakeRequest and consumed by cameraPictureTaken: the URI names
	 * the MediaStore row the camera writes into, and the id names the private copy, e.g. id 42
	 * becomes 42.jpg.
	 */
	private int m_pictureId = INVALID_PICTURE_ID;
	private Uri m_cameraImageUri;

	/**
	 * Held from capturePictureRequest until sendPictureCapturedEvent clears it; pictureCaptured
	 * uses its capture id to name the private copy and passes it to the post-processing task.
	 */
	private MRVCCmdCapturePictureRequest m_capturePictureCmd;
	private Uri m_pictureCaptureUri;

	/**
	 * m_orientationFlags is 1 for a fixed orientation or 2 for auto-rotate in the setters below;
	 * m_supportedOrientations is a mask of bits 4, 8, 1 and 2 for portrait, reverse portrait,
	 * landscape and reverse landscape as mapped in setReceiverOrientationInfo, so 15 means all
	 * four.
	 */
	private int m_orientationFlags = 0;
	private int m_supportedOrientations = 15;
	private boolean m_usingSupportedOrientations = false;

	/**
	 * The capture ids are only stored after the capture activity has actually been launched;
	 * m_videoQuality is 25 or 100 as chosen in captureVideoRequest and is forwarded to the video
	 * post-processing task.
	 */
	private long m_videoCaptureId = INVALID_CAPTURE_ID;
	private int m_videoQuality = 0;
	private long m_audioCaptureId = INVALID_CAPTURE_ID;

	/**
	 * Replaced by each VDO context request; the previous value is sent alongside the new one in
	 * the context-switched event.
	 */
	private int m_processId = 0;

	/**
	 * The ScrollMode instance is shared with the caller and is both read and changed here, so
	 * scroll-mode changes made by the server are visible to whoever created it.
	 */
	public MobileReceiverVirtualChannelHost (Activity activity, ScrollMode scrollMode) {
		m_activity = activity;
		m_scrollMode = scrollMode;
	}

	/**
	 * Deletion runs in a CleanUpFilesTask over the app's external files directory, the same
	 * directory all captures and camera pictures are copied into.
	 */
	public void cleanup()
	{
		// cleanup local files stored on the device
		CleanUpFilesTaskParams taskParams = new CleanUpFilesTaskParams(m_activity.getExternalFilesDir(null));
		CleanUpFilesTask cleanupFilesTask = new CleanUpFilesTask();
		cleanupFilesTask.execute(taskParams);
	}

	/**
	 * Each call returns a new controller whose state lives in this host's fields, so controllers
	 * created by separate calls share orientation, capture and picker state. Setters post their
	 * work to handler; getters that need the viewport run a BlockingCallable built from handler
	 * and timeoutMillis, and wrap any exception in a RuntimeException.
	 */
	public IMobileDeviceController getMobileReceiverCallback(
			final Handler handler,
			final long timeoutMillis,
			final IViewportController viewportController,
			final ISoftKeyboard softKeyboard,
			final CtxFunction<ISoftKeyboard.State,Integer> softKeyboardStateToMRVCFlagsConverter,
			final IOnBindCommit onBindConnect,
	        final boolean isMobileFriendly,
	        final int sdCardSetting,
	        final int audioSetting,
	        final int orientationSetting
	) {

		return new IMobileDeviceController()
		{
			// Wraps the caller's controller once; every viewport operation below goes through this
			// wrapper except hideKeyboard, which clears the focus area on the unwrapped
			// controller.
			private final IViewportController m_viewportController = IViewportController.Impl.wrapWithNewZoomScaleBase(viewportController,100);
			// Shared by getViewportOriginInfo, getViewportInfo, getDeviceDefaults and the VDO
			// methods, so every viewport snapshot they take comes from the same wrapped
			// controller.
			private final Callable<ViewportInfo> m_freezeViewport =
					new BlockingCallable<ViewportInfo>(
							new Callable<ViewportInfo>()
							{
								@Override
                                public ViewportInfo call() throws Exception {
	                                return IViewport.Impl.freeze(7, m_viewportController);
                                } 
							}, 
							handler, 
							timeoutMillis
					);
			// Converts the soft keyboard's current state to protocol flags through the supplied
			// converter; used only by getKeyboardStateInformation.
			private final BlockingCallable<Integer> m_getKeyboardStateInformation =
					new BlockingCallable<Integer>(
							new Callable<Integer>()
							{
								@Override
								public Integer call() throws Exception
								{
	                                return softKeyboardStateToMRVCFlagsConverter.apply(softKeyboard.getState());
								}
							},
							handler,
							timeoutMillis
					);
			// Kept as one instance so showKeyboard can post it on each call; the matching batchEnd
			// runs in the keyboard state-change callback.
			private final Runnable m_viewportBatchStart = 
					new Runnable()
					{
						@Override
						public void run()
						{
							m_viewportController.batchStart();
						}
					};

			@Override
			public MrVcDisplayInfo getDisplayInfo() {
				// Reads live metrics from the default display on each call, so the result follows
				// rotations without caching.
				DisplayMetrics metrics = new DisplayMetrics();
				m_activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				return new MrVcDisplayInfo(metrics, ReceiverViewUtils.getDeviceOrientation(m_activity));
			}

			@Override
			public DeviceInputInformation getDeviceInputInformation() {
				return retrieveDeviceInputInformation();
			}

			@Override
			public int getOrientationMask() {
				// The base mask 319 is always returned, with 0x200 added when hasOrientationSensor
				// finds sensors, giving 831 on such a device.
				int orientationMask = 319;

				if ( hasOrientationSensor() ) {
					// acceleration information is available
					orientationMask |= 0x200;
				}
				return orientationMask;
			}

			@Override
			public int getSupportedOrientationsMask() {
				// With sensors all four orientation bits (15) are reported; without them only the
				// bit for the current orientation, using the same mapping as
				// setReceiverOrientationInfo, e.g. orientation 1 gives 4. Any other orientation
				// value leaves the mask at 0.
				int orientationMask = 0;
				if ( hasOrientationSensor() ) {
					orientationMask = 15;
				}
				else
				{
					switch ( ReceiverViewUtils.getDeviceOrientation(m_activity) ) {
					case 1: orientationMask = 4; break;
					case 2: orientationMask = 8; break;
					case 3: orientationMask = 1; break;
					case 4: orientationMask = 2; break;
					}				
				}

				return orientationMask;
			}

			@Override
			public int getSupportedInputRemapMask() {
				return 1;
			}

			@Override
			public int getSupportedScrollModes() {
				return 7;
			}

			@Override
			public int getDefaultScrollMode() {
				// Also used by getDeviceDefaults, so the default recorded under VDO key 4 is 2 for
				// mobile-friendly sessions and 1 otherwise.
				return isMobileFriendly ? 2 : 1;
			}

			@Override
			public void setMrVcEventsCallback(final IMrVcEventsCallback eventsCallback) {
				// Both the field and onBindConnect are set on the handler's thread, so connect
				// sees the callback already stored and any event it triggers is delivered.
				handler.post(new Runnable() {
					@Override
					public void run() {
						m_mrvcEventsCallback = eventsCallback;
						onBindConnect.connect(eventsCallback);
					}
				});
			}

			@Override
			public int getButtonTarget(int buttonId) {
				// Only button 1 has a configurable target; every other button id reports 0.
				return ((buttonId == 1)?m_backButtonTarget:0);
			}

			@Override
			public void setButtonTarget(final int buttonTarget) {
				// setBackButtonTarget also sends the button-target-changed event, so posting keeps
				// that event on the handler's thread.
				handler.post(new Runnable() {
					@Override
	                public void run() {
			            setBackButtonTarget(buttonTarget);
	                }
				});
            }

			@Override
			public void cameraPictureTakeRequest(final int pictureId) {
				// The device setting is checked before the storage state, so a disabled setting
				// always reports 44 even when storage is not mounted; the launch itself is posted
				// because it starts an activity.
				String mediaState = Environment.getExternalStorageState();
				// Combined checks from both device settings and external storage state
				if (sdCardSetting == 0) {
					sendCameraPictureTakenEvent(44, 0);
				}
				else if (!Environment.MEDIA_MOUNTED.equalsIgnoreCase(mediaState)) {
					sendCameraPictureTakenEvent(45, 0);
				}
				else {
				
					handler.post(new Runnable() {
	
						@Override
						public void run() {
							try {
								// create a temporary file to hold the image for the device camera. Once the image is captured
								// we'll copy it to an internal location so it can be retrieved later.
								ContentValues values = new ContentValues();
								values.put(MediaStore.Images.Media.TITLE, pictureId+"");
								values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by camera");
								// Inserting a row gives the camera an output URI to write into;
								// cameraPictureTaken later reads the file path back from this row
								// and deletes it.
								m_cameraImageUri = m_activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
								
								// Start the camera to take a picture.
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// EXTRA_OUTPUT makes the camera write the image to the inserted
								// row instead of returning a thumbnail.
								intent.putExtra(MediaStore.EXTRA_OUTPUT, m_cameraImageUri);
								intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, CAMERA_PICTURE_HIGH_QUALITY);
								m_activity.startActivityForResult(intent, TAKE_PICTURE_ACTIVITY_REQUEST_CODE); // onActivityResult will be called when
								                                                                               // the image is taken.
								m_pictureId = pictureId;
							}
							catch (Exception ex) {
								// The failure event is sent with whatever m_pictureId held before
								// this request, since the new id is only stored after the launch
								// succeeds.
								sendCameraPictureTakenEvent(1, 2);
							}
						}
					}); 
				}
			}

			@Override
			public String getCameraImageFileLocation(int pictureId) {
				String path = null;

				// Looks for the private copy made by cameraPictureTaken, e.g. pictureId 42 maps to
				// 42.jpg in the external files directory; null means the picture was never copied
				// or has already been removed.
				File camearPictureFile = new File(m_activity.getExternalFilesDir(null),pictureId+CAPTURE_EXTENSION_JPG);

				if (camearPictureFile.exists())
					path = camearPictureFile.getPath();

				return path;
			}

			@Override
			public long getCameraPictureSize(int pictureId) {
				long size = 0;

				// Returns 0 when the private copy does not exist, the same value an empty file
				// would give.
				File camearPictureFile = new File(m_activity.getExternalFilesDir(null),pictureId+CAPTURE_EXTENSION_JPG);

				if (camearPictureFile.exists())
					size = camearPictureFile.length();

				return size;
			}

			@Override
			public boolean removeCameraPicture(int pictureId) {
				boolean rslt = false;

				// Returns false for the invalid id and for a missing file; otherwise the result is
				// File.delete's own result.
				if (pictureId != INVALID_PICTURE_ID) {
					File camearPictureFile = new File(m_activity.getExternalFilesDir(null),pictureId+CAPTURE_EXTENSION_JPG);
					if (camearPictureFile.exists())
						rslt = camearPictureFile.delete();
				}

				return rslt;
			}

			@Override
			public void removeCameraPicture(MRVCCmdCameraPictureRemoveRequest cmd) {
				// Reports 7 unless the delete returned true, in which case 0 is sent.
				int errorCode = 7;

				if (removeCameraPicture(cmd.getPictureId()))
					errorCode = 0;

				sendCameraPictureRemovedEvent(cmd, errorCode);
			}

			@Override
			public OrientationInformation getOrientationInfo() {
				// Retrieve orientation information
				OrientationInformation m_orientationInfo = new OrientationInformation();

				try {
					m_orientationInfo.setOrientation(ReceiverViewUtils.getDeviceOrientation(m_activity));
					// Under setting 0 the flags follow the last value applied by the orientation
					// setters, reporting 2 unless a fixed orientation (1) was applied; any other
					// setting always reports 1.
					if(orientationSetting == 0)
					{
						if(m_orientationFlags == 1)
							m_orientationInfo.setOrientationFlags(1);
						else
							m_orientationInfo.setOrientationFlags(2); 
					}
					else 
						m_orientationInfo.setOrientationFlags(1);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				return m_orientationInfo;
			}

			@Override
			public void setOrientationInfo(OrientationInformation orientationInfo) {
				setReceiverOrientationInfo(orientationInfo);
			}

			@Override
			public int getSupportedOrientations() {
				return m_supportedOrientations;
			}

			@Override
			public void setSupportedOrientations(int supportedOrientations) {
				setReceiverSupportedOrientations(supportedOrientations);
			}

			@Override
			public int getScrollMode() {
				// Flag 1 is checked first, so if both flags 1 and 16 are set the mode reported is
				// 1; with neither set it is 3.
				int scrollMode = 3;
				if (m_scrollMode.isSet(1)) {
					scrollMode = 1;
				} else if (m_scrollMode.isSet(16)) {
					scrollMode = 2;
				} 
				return scrollMode;
			}

			@Override
			public void setScrollMode(final int scrollMode) {
				handler.post(new Runnable() {
					@Override
	                public void run() {
			            setReceiverScrollMode(scrollMode);
	                }
				});
			}

			@Override
			public ViewportOriginInfo getViewportOriginInfo() {
				try {
					// The origin flag is 0 when the whole session is shown and 1 otherwise,
					// followed by the frozen viewport's top-left corner.
					ViewportInfo frozenViewportInfo = m_freezeViewport.call();
					ViewportInfo.ImmutableRect viewportRect = frozenViewportInfo.getViewportRect();

					return new ViewportOriginInfo(frozenViewportInfo.isDisplayingWholeSession() ? 0 : 1, viewportRect.left, viewportRect.top);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public ViewportInfo getViewportInfo() {
				try
				{
					return m_freezeViewport.call();
				}
				catch(Exception ex)
				{
					throw new RuntimeException(ex);
				}
			}

			@Override
			public void setViewportOriginInfo(final ViewportOriginInfo viewportOriginInfo) {
				// Values are copied out on the calling thread so the posted runnable does not read
				// the command object later.
				final int flags = viewportOriginInfo.getAsInt();
				final int x = viewportOriginInfo.getX();
				final int y = viewportOriginInfo.getY();
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (flags != 0) {
							// if we're not displaying the whole session, make it so
							m_viewportController.zoomTo(0, -1, -1);
						} else {
							// Allow users to specify literal coordinates and/or scroll
							// relative to the current position of the viewport
							if (x == 0 && y == 0) {
								Rect viewport = m_viewportController.getViewport();
								CtxDimension sessionSize = m_viewportController.getSessionSize();
								// recentre viewport, if x and y are (0, 0)
								final int moveByXBy = (sessionSize.width - viewport.right - viewport.left) / 2;
								final int moveByYBy = (sessionSize.height - viewport.bottom - viewport.top) / 2;
								m_viewportController.moveBy(moveByXBy, moveByYBy );
							} else {
								m_viewportController.moveBy(x,y);
							}
						}
					}
				});
			}

			@Override
			public void setViewportInfo(final ViewportInfo viewportInfo)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run() {
						// Apply the zoom factor and/or the viewport rectangle, as selected by the field flags
						final int fieldFlags =  viewportInfo.getAsInt();
						if ((fieldFlags & 1) == 1 ) {
							// The server's factor is multiplied by the wrapped controller's scale
							// units for 1 and truncated to an int before zooming.
							final int zoomFactor = (int) (m_viewportController.convertToScaleUnits(1) * viewportInfo.getZoomFactor());
							m_viewportController.zoomTo(zoomFactor, -1, -1);
						}
						if ((fieldFlags & 2) == 2) {
							final ViewportInfo.ImmutableRect serverViewport = viewportInfo.getViewportRect();
							m_viewportController.moveToShow(serverViewport.left, serverViewport.top, serverViewport.right, serverViewport.bottom, false, false);
						}
					}
				});
			}

			@Override
			public KeyboardStateInformation getKeyboardStateInformation() {
				try
				{
					// Combines the device input flags with the keyboard flags fetched through the
					// blocking callable, so this call waits on the handler up to the timeout.
					return new KeyboardStateInformation(getDeviceInputInformation(), m_getKeyboardStateInformation.call());
				}
				catch(Exception ex)
				{
					throw new RuntimeException(ex);
				}
			}

			@Override
			public void showKeyboard(final int keyboardStateFlags, final Rect editFieldRectangle) {
				// Batching starts on the handler's thread before the keyboard opens; batchEnd runs
				// in the state-change callback whatever state is reported, so each show ends the
				// batch it began.
				handler.post(m_viewportBatchStart);
				softKeyboard.show(new ISoftKeyboard.IOnStateChange() {
					
					@Override
                    public void stateChange(ISoftKeyboard.State state) {
						m_viewportController.batchEnd();
						if(state == ISoftKeyboard.State.UP)
						{
							// Scrolling to the edit field only happens once the keyboard is up,
							// when flag bit 8 was requested and a non-empty rectangle was given.
							if(IFlagSet.Impl.isSet(keyboardStateFlags, 8) && !editFieldRectangle.isEmpty())
	                        {
		                        // as requested, scroll the field of view to match the editFieldRectangle
								m_viewportController.moveToShow(editFieldRectangle.left, editFieldRectangle.top, editFieldRectangle.right, editFieldRectangle.bottom, true, false);
	                        }
						}
                    }
				});
			}

			@Override
			public void hideKeyboard() {
				// Hides with the no-op state listener, so no viewport batch is involved, then
				// clears the focus area on the controller passed into getMobileReceiverCallback.
				softKeyboard.hide(ISoftKeyboard.IOnStateChange.s_nullStateChange);
				viewportController.clearFocusArea();
			}

			@Override
			public void sendSms(final MRVCCmdMessageSmsSendRequest smsCmd) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						try {
							// Start the intent
							Intent intent=new Intent(Intent.ACTION_VIEW, Uri.fromParts(TOKEN_SMS, smsCmd.getPhoneNumber().trim(), null) );
							intent.putExtra(TOKEN_SMS_ADDRESS,  smsCmd.getPhoneNumber().trim());
							intent.putExtra(TOKEN_SMS_BODY,  smsCmd.getSmsText());
							// Intent.setType clears the data URI set in the constructor, so the
							// number reaches the SMS app through the address extra.
							intent.setType(SMS_TYPE);
							m_activity.startActivity(intent);

							// Status 0 is sent once startActivity returns without throwing; any
							// exception while building or starting the intent sends status 1
							// instead.
							if (m_mrvcEventsCallback != null)
								m_mrvcEventsCallback.sendEventSmsStarted(smsCmd, 0);
						}
						catch (Exception ex) {
							if (m_mrvcEventsCallback != null)
								m_mrvcEventsCallback.sendEventSmsStarted(smsCmd, 1);
						}									
					}
				});
			}

			@Override
			public void makePhoneCall(final MRVCCmdPhoneCallRequest phoneCallCmd) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						try {
							// Start the intent to dial outgoing call
							Intent intent = new Intent(Intent.ACTION_DIAL);
							// The trimmed number is appended to "tel:", e.g. " 5551234 " becomes
							// "tel:5551234"; ACTION_DIAL only opens the dialer, it does not place
							// the call.
							intent.setData(Uri.parse(TOKEN_TEL + phoneCallCmd.getPhoneNumber().trim() ));
							m_activity.startActivity(intent);

							if (m_mrvcEventsCallback != null)
								m_mrvcEventsCallback.sendEventPhoneCallStarted(phoneCallCmd, 0);
						}
						catch (Exception ex) {
							if (m_mrvcEventsCallback != null)
								m_mrvcEventsCallback.sendEventPhoneCallStarted(phoneCallCmd, 1);
						}
					}
				});
			}

			@Override
			public void showPickerControl(final MRVCCmdPickerControlShowRequest pickerControlCmd) {

				// Stored on the calling thread before posting, so the dialog listeners created
				// later read this command or a newer one.
				m_pickerControlCmd = pickerControlCmd;

				// This part must run on UI thread
				handler.post(new Runnable() {

					@Override
					public void run() {
						// A dialog that is still showing is dismissed first, so only one picker is
						// visible at a time; a non-showing dialog reference is simply replaced
						// below.
						if (m_pickerControlDialog != null) {
							if (m_pickerControlDialog.isShowing()) {
								m_pickerControlDialog.dismiss();
								m_pickerControlDialog = null;
							}
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);

						String dialogTitle = pickerControlCmd.getTitle();
						if (dialogTitle != null && !"".equals(dialogTitle))
							builder.setTitle(dialogTitle);

						// Configure the list and show it
						builder.setSingleChoiceItems(m_pickerControlCmd.getListItems().toArray(new String[0]), pickerControlCmd.getCurListItemIndex(), new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int item) {

								// Picking an item sends state 2 with the chosen index, then
								// dismisses the dialog and clears the field so
								// getPickerControlState reports 0.
								if (m_mrvcEventsCallback != null)
									m_mrvcEventsCallback.sendEventPickerControlStateChanged(m_pickerControlCmd.getControlId(), 2, 0, item);

								if (m_pickerControlDialog != null) {
									m_pickerControlDialog.dismiss();
									m_pickerControlDialog = null;
								}
							}
						});

						// Picker control was cancelled
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {

								// Cancelling sends state 4 with the index the command started
								// with, since no new choice was made.
								if (m_mrvcEventsCallback != null)
									m_mrvcEventsCallback.sendEventPickerControlStateChanged(m_pickerControlCmd.getControlId(), 4, 0, pickerControlCmd.getCurListItemIndex());
							}
						});

						m_pickerControlDialog = builder.create();
						m_pickerControlDialog.show();

						// State 1 is sent only after show, so the server learns the picker is open
						// after it is actually on screen.
						if (m_mrvcEventsCallback != null)
							m_mrvcEventsCallback.sendEventPickerControlStateChanged(m_pickerControlCmd.getControlId(), 1, 0, pickerControlCmd.getCurListItemIndex());
					}
				});
			}

			@Override
			public void hidePickerControl(int controlId) {
				// This part must run on UI thread
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (m_pickerControlDialog != null) {
							if (m_pickerControlDialog.isShowing()) {
								m_pickerControlDialog.dismiss();
								m_pickerControlDialog = null;
							}
						}
					}
				});
			}

			@Override
			public int getPickerControlState() {
				// Reports 1 only while a dialog exists and is showing, otherwise 0.
				return ((m_pickerControlDialog != null) && m_pickerControlDialog.isShowing()) ? 1 : 0;
			}

			@Override
			public DeviceDefaults getDeviceDefaults() {
				// Each call replaces the table, so VDO item values written into the previous table
				// by handleVdoContextSetRequest are discarded here.
				m_vdoDefaultItems = new Hashtable<Integer, Integer>();
				DeviceDefaults deviceDefaults = new DeviceDefaults();
				deviceDefaults.setDeviceDefaultsFlags(254);
				deviceDefaults.setReceiverControl(0);
				deviceDefaults.setScrollMode(getDefaultScrollMode());
				// Each value written into deviceDefaults is also recorded under an integer key;
				// these keys are exactly the ones setVdoContext iterates over, so a key must be
				// added here for setVdoContext to process it.
				m_vdoDefaultItems.put(4, deviceDefaults.getScrollMode());
				m_vdoDefaultItems.put(5, 2);
				// Setting 0 gives orientation 0 with flags 2, setting 1 gives orientation 1 with
				// flags 1, and any other setting gives orientation 7 with flags 1; keys 2 and 3
				// then record the chosen orientation and flags.
				if(orientationSetting == 0)//Auto Rotate 
				{
					deviceDefaults.setDeviceOrientation(0);
					deviceDefaults.setAppOrientation(0);
					deviceDefaults.setOrientationFlags(2);
				}
				else if(orientationSetting == 1)//Portrait
				{
					deviceDefaults.setDeviceOrientation(1);
					deviceDefaults.setAppOrientation(1);
					deviceDefaults.setOrientationFlags(1);
				}
				else
				{
					deviceDefaults.setDeviceOrientation(7);
					deviceDefaults.setAppOrientation(7);
					deviceDefaults.setOrientationFlags(1);
				}
				m_vdoDefaultItems.put(2, deviceDefaults.getAppOrientation());
				m_vdoDefaultItems.put(3, deviceDefaults.getOrientationFlags());
				deviceDefaults.setZoomFactor(100);
				m_vdoDefaultItems.put(9, deviceDefaults.getZoomFactor());
				deviceDefaults.setKeyboardType(2);
				// Keyboard flag 4 is reported only if the soft keyboard is up at the moment
				// defaults are built.
				deviceDefaults.setKeyboardFlags((softKeyboard.getState()==ISoftKeyboard.State.UP) ? 4 : 0);
				deviceDefaults.setKeyboardAutoCaps(0);
				deviceDefaults.setKeyboardReturnKey(1);
				m_vdoDefaultItems.put(17, deviceDefaults.getKeyboardFlags());
				deviceDefaults.setViewportOriginX(0);
				deviceDefaults.setViewportOriginY(0);
				deviceDefaults.setViewportFlags(0);
				m_vdoDefaultItems.put(14, deviceDefaults.getViewportOriginX());
				m_vdoDefaultItems.put(15, deviceDefaults.getViewportOriginY());
				try {
					// Blocks on the handler for a viewport snapshot; keys 10 to 13 hold the server
					// viewport as top, left, bottom and right, in that key order.
					ViewportInfo frozenViewportInfo = m_freezeViewport.call();
					final ViewportInfo.ImmutableRect serverViewportRect = frozenViewportInfo.getViewportRect();
					final ViewportInfo.ImmutableDimension displayViewSize = frozenViewportInfo.getDisplayViewSize();

					deviceDefaults.setServerViewportX(serverViewportRect.left);
					deviceDefaults.setServerViewportY(serverViewportRect.top);
					deviceDefaults.setServerViewportWidth(serverViewportRect.width());
					deviceDefaults.setServerViewportHeight(serverViewportRect.height());
					m_vdoDefaultItems.put(10, serverViewportRect.top);
					m_vdoDefaultItems.put(11, serverViewportRect.left);
					m_vdoDefaultItems.put(12, serverViewportRect.bottom);
					m_vdoDefaultItems.put(13, serverViewportRect.right);
					deviceDefaults.setClientViewportX(0);
					deviceDefaults.setClientViewportY(0);
					// The client viewport always starts at the origin and spans the display view
					// size taken from the snapshot.
					deviceDefaults.setClientViewportWidth(displayViewSize.x);
					deviceDefaults.setClientViewportHeight(displayViewSize.y);
					// using edit field coordinates of server's viewport until they can be determined.
					m_vdoDefaultItems.put(20, serverViewportRect.top);
					m_vdoDefaultItems.put(21, serverViewportRect.left);
					m_vdoDefaultItems.put(22, serverViewportRect.bottom);
					m_vdoDefaultItems.put(23, serverViewportRect.right);
				} catch (Exception e) {										
					throw new RuntimeException(e);								
				}
				// Setting 2 gives mask 3 (bits 1 and 2, both landscapes), setting 1 gives 12 (bits
				// 4 and 8, both portraits), and any other setting gives all four bits, 15.
				if(orientationSetting == 2)
					deviceDefaults.setSupportedOrientations(3);
				else if(orientationSetting == 1)
					deviceDefaults.setSupportedOrientations(12);
				else
					deviceDefaults.setSupportedOrientations(15);
				m_vdoDefaultItems.put(24, deviceDefaults.getSupportedOrientations());

				return deviceDefaults;
			}

			@Override
			public void handleVdoContextSetRequest(final MRVCCmdVdoContextSetRequest cmd) {
				handler.post(new Runnable() {

					@Override
					public void run()
					{
						Hashtable<Integer, Integer> vdoItems;
						int vdoContextType = cmd.getContextType();
						try {		
							// Refreshes the viewport and edit-field defaults from the current
							// snapshot, so keys the server leaves out fall back to where the
							// viewport is now rather than where it was when defaults were built.
							final ViewportInfo.ImmutableRect serverViewportRect = m_freezeViewport.call().getViewportRect();
							m_vdoDefaultItems.put(10, serverViewportRect.top);
							m_vdoDefaultItems.put(11, serverViewportRect.left);
							m_vdoDefaultItems.put(12, serverViewportRect.bottom);
							m_vdoDefaultItems.put(13, serverViewportRect.right);
							// using edit field coordinates of server's viewport until they can be determined.
							m_vdoDefaultItems.put(20, serverViewportRect.top);
							m_vdoDefaultItems.put(21, serverViewportRect.left);
							m_vdoDefaultItems.put(22, serverViewportRect.bottom);
							m_vdoDefaultItems.put(23, serverViewportRect.right);						
						} catch (Exception e) {										
							throw new RuntimeException(e);								
						}
						// Context type 0 passes no items, so every key falls back to its default;
						// any other type overlays the command's items on those defaults.
						if (vdoContextType == 0) {
							setVdoContext(null,m_viewportController);
						}
						else {
							vdoItems = cmd.getItems();
							setVdoContext(vdoItems,m_viewportController);
						}
					
						// The previous id is saved before the new one is stored, because the event
						// reports both.
						int previousProcessId = m_processId; m_processId = cmd.getProcessId();

						// Notify server that VDO context has been applied
						sendEventVdoContextChanged(cmd.getVdCommandHeader().getTransactionId(), m_processId, previousProcessId);
					}
				});
			}

			@Override
			public void capturePictureRequest(final MRVCCmdCapturePictureRequest cmd) {
				// Stored before the storage checks; when a check fails, sendPictureCapturedEvent
				// clears it again, provided a callback is bound.
				m_capturePictureCmd = cmd;
				String mediaState = Environment.getExternalStorageState();
				// Combined checks from both device settings and external storage state
				if (sdCardSetting == 0) {
					sendPictureCapturedEvent(44, 0, null, null);
				}
				else if (!Environment.MEDIA_MOUNTED.equalsIgnoreCase(mediaState)) {
					sendPictureCapturedEvent(45, 0, null, null);
				}
				else {
				
					handler.post(new Runnable() {

						@Override
						public void run() {
							try {
								// create a temporary file to hold the image for the device camera. Once the image is captured
								// we'll copy it to an internal location so it can be retrieved later.
								ContentValues values = new ContentValues();
								// The row title is the capture id in hex, e.g. 255 becomes "ff",
								// the same form pictureCaptured uses to name the private copy.
								values.put(MediaStore.Images.Media.TITLE, Long.toHexString(cmd.getCaptureId()));
								m_pictureCaptureUri = m_activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, m_pictureCaptureUri);

								PackageManager packageManager = m_activity.getPackageManager();
								// Asks the package manager first, so a device with no camera app
								// reports status 3 without starting anything; the
								// ActivityNotFoundException handler reports the same status if the
								// launch still fails.
								List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);							
								if (activities.size() > 0) {							
									m_activity.startActivityForResult(intent, CAPTURE_PICTURE_ACTIVITY_REQUEST_CODE); // onActivityResult will be called when the picture is taken.
								}
								else {
									sendPictureCapturedEvent(3, 0, null, null);
								}
							}
							catch(ActivityNotFoundException ex) {
								sendPictureCapturedEvent(3, 0, null, null);
							}
							catch(Exception ex) {
								sendPictureCapturedEvent(1, 20, null, null);		
							}
						}
					});
				}
			}

			@Override
			public void captureAudioRequest(final MRVCCmdCaptureAudioRequest cmd) {
				String mediaState = Environment.getExternalStorageState();
				// Combined checks from both device settings and external storage state
				if (sdCardSetting == 0) {
					sendAudioCapturedEvent(44, 0, null, null);
				}
				else if (!Environment.MEDIA_MOUNTED.equalsIgnoreCase(mediaState)) {
					sendAudioCapturedEvent(45, 0, null, null);
				}
				else if(audioSetting != 2){
					sendAudioCapturedEvent(7, 20, null, null);
				}
				else
				{
					handler.post(new Runnable() {

						@Override
						public void run() {
							try {
								Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
								int durationLimit = cmd.getDurationLimit();
								// The duration limit is only passed when positive, so 0 or a
								// negative value lets the recorder run without a limit.
								if (durationLimit > 0) {
									intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, durationLimit);
								}
								// Launch intent only if any handler activities are avialble
								PackageManager packageManager = m_activity.getPackageManager();
								List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
								if (activities.size() > 0) {
									m_activity.startActivityForResult(intent, CAPTURE_AUDIO_ACTIVITY_REQUEST_CODE);
									m_audioCaptureId = cmd.getCaptureId();
								}
								else {
									sendAudioCapturedEvent(3, 0, null, null);
								}
							}
							catch(ActivityNotFoundException ex) {
								sendAudioCapturedEvent(3, 0, null, null);
							}
							catch(Exception ex) {
								sendAudioCapturedEvent(3, 20, null, null); 
							}
						}
					});
				}
			}

			@Override
			public void captureVideoRequest(final MRVCCmdCaptureVideoRequest cmd) {
				String mediaState = Environment.getExternalStorageState();
				// Combined checks from both device settings and external storage state
				if (sdCardSetting == 0) {
					sendVideoCapturedEvent(44, 0, null, null);
				}
				else if (!Environment.MEDIA_MOUNTED.equalsIgnoreCase(mediaState)) {
					sendVideoCapturedEvent(45, 0, null, null);
				}
				else {
				
					handler.post(new Runnable() {

						@Override
						public void run() {
							try {
								Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
								int durationLimit = cmd.getDurationLimit();
								if (durationLimit > 0) {
									intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, durationLimit);
								}
								int quality = cmd.getQuality();
								// Qualities 1 to 25, and also any negative value, request low
								// quality (extra 0) and record 25; 0 and anything above 25 request
								// high quality (extra 1) and record 100. E.g. 10 gives 0 and 25,
								// while 50 gives 1 and 100.
								if (quality != 0 && quality <= 25 ) {
									intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
									m_videoQuality = 25;
								}
								else {
									intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
									m_videoQuality = 100;
								}
								// Launch the intent only if any video capture handler activities available
								PackageManager packageManager = m_activity.getPackageManager();
								List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);							
								if (activities.size() > 0) {
									m_activity.startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
									// The capture id is stored only after startActivityForResult
									// returns, so videoCaptured skips the copy if no launch
									// happened.
									m_videoCaptureId = cmd.getCaptureId();
								}
								else {
									sendVideoCapturedEvent(3, 0, null, null);
								}
							}
							catch(ActivityNotFoundException ex) {
								sendVideoCapturedEvent(3, 0, null, null);
							}
							catch(Exception ex) {
								sendVideoCapturedEvent(2, 20, null, null);  
							}
						}
					});
				}
			}

			@Override
			public void captureRemoveRequest(long captureId) {
				// Deletion runs in a RemoveCaptureTask, whose callbacks send the removed event.
				removeCapture(captureId);
			}

			@Override
			public boolean removeFilteredCapture(CapturedFiles capFiles) {
				// Each of the three paths is deleted if present; the returned value is the result
				// of the last delete attempted, and false when none of the files exists.
				boolean rslt = false;
				
				if (capFiles.getCaptureFilePath() != null) {
					File fileToBeRemoved = new File(capFiles.getCaptureFilePath());
					if (fileToBeRemoved.exists())
						rslt = fileToBeRemoved.delete();
				}
				if (capFiles.getMetadataFilePath() != null) {
					File fileToBeRemoved = new File(capFiles.getMetadataFilePath());
					if (fileToBeRemoved.exists())
						rslt = fileToBeRemoved.delete();
				}
				if (capFiles.getThumbnailFilePath() != null) {
					File fileToBeRemoved = new File(capFiles.getThumbnailFilePath());
					if (fileToBeRemoved.exists())
						rslt = fileToBeRemoved.delete();
				}					
				return rslt;
			}

			// Applies each VDO item, either the server's value or the stored default, to the
			// receiver: orientation, scroll mode, back-button target and keyboard are applied
			// inside the loop, while the viewport, origin and edit-field moves are collected and
			// applied once at the end.
			private void setVdoContext(Hashtable<Integer, Integer> newVdoItems,IViewportController viewportController) {
				
				final ViewportInfo.ImmutableRect serverViewportRect;
				final ViewportInfo.ImmutableDimension displaySize;				
				try {						
					ViewportInfo iViewport = m_freezeViewport.call();
					serverViewportRect = iViewport.getViewportRect();
					displaySize = iViewport.getSessionSize();
				} catch (Exception e) {										
					throw new RuntimeException(e);								
				}				
				int vdoValue ;
				OrientationInformation vdoOrientationInfo;
				boolean bSetSupportedOrientations = false;
				int vdoSupportedOrientations = 0;
				int vdoViewportOriginTop,vdoViewportOriginLeft;
				int vdoViewportTop, vdoViewportBottom, vdoViewportLeft, vdoViewportRight; 
				boolean bUpdateEditField = false;
				// The edit-field rectangle starts as the whole session size and is only moved at
				// the end when one of keys 20 to 23 passes its check and sets bUpdateEditField.
				int vdoEditFieldTop = 0, vdoEditFieldBottom = displaySize.y, vdoEditFieldLeft = 0, vdoEditFieldRight = displaySize.x;

				vdoOrientationInfo = new OrientationInformation();
				vdoViewportOriginTop = vdoViewportTop = serverViewportRect.top;
				vdoViewportOriginLeft = vdoViewportLeft = serverViewportRect.left;
				vdoViewportBottom = serverViewportRect.bottom;
				vdoViewportRight = serverViewportRect.right;

				// Only keys present in the default table are visited, so server items with other
				// keys are never read.
				Set<Integer> defaultVdoKeys = m_vdoDefaultItems.keySet();
				
				for (Integer vdoKey : defaultVdoKeys) {
					if (newVdoItems != null && newVdoItems.containsKey(vdoKey)) {
						vdoValue = newVdoItems.get(vdoKey);
					}
					else {
						vdoValue = m_vdoDefaultItems.get(vdoKey);
					}
					switch (vdoKey) {
					case 2:
					{
						// Keys 2 and 3 both write vdoOrientationInfo; key 2 forces a fixed
						// orientation and key 3 with value 2 switches to auto-rotate, so whichever
						// of the two is visited later decides the result.
						vdoOrientationInfo.setOrientationFlags(1);
						vdoOrientationInfo.setOrientation(vdoValue);
					}
					break;
					case 3:
					{
						int vdoOrientationFlags = vdoValue;
						if (vdoOrientationFlags == 2) {
							vdoOrientationInfo.setOrientationFlags(2);
							vdoOrientationInfo.setOrientation(0);
						}
					}
					break;
					case 4:
					{
						setReceiverScrollMode(vdoValue);
					}
					break;
					case 5:
					{
						setBackButtonTarget(vdoValue);
					}
					break;
					case 9:
					{
						// zoom factor is not applied
					}
					break;
					case 17:
					{
						// Bit 2 of the keyboard item shows the soft keyboard and its absence hides
						// it, both without a state listener.
						if ((vdoValue & 2) == 2) {
							softKeyboard.show(ISoftKeyboard.IOnStateChange.s_nullStateChange);
						}
						else {
							softKeyboard.hide(ISoftKeyboard.IOnStateChange.s_nullStateChange);
						}
					}
					break;
					case 10:
					{
						vdoViewportTop = vdoValue;
					}
					break;
					case 11:
					{
						vdoViewportLeft = vdoValue;
					}
					break;
					case 12:
					{
						vdoViewportBottom = vdoValue;
					}
					break;
					case 13:
					{
						vdoViewportRight = vdoValue;
					}
					break;
					case 14:
					{
						vdoViewportOriginLeft = vdoValue;
					}
					break;
					case 15:
					{
						vdoViewportOriginTop = vdoValue;
					}
					break;
					case 20:
					{
						if (vdoValue > 0 && vdoValue < vdoEditFieldTop) {
							vdoEditFieldTop = vdoValue;
							vdoEditFieldBottom = vdoValue + serverViewportRect.height();
							bUpdateEditField = true;
						}
					}
					break;
					case 21:
					{
						if (vdoValue > 0 && vdoValue < vdoEditFieldLeft) {
							vdoEditFieldLeft = vdoValue;
							vdoEditFieldRight = vdoValue + serverViewportRect.width();
							bUpdateEditField = true;
						}
					}
					break;
					case 22:
					{
						if (vdoValue > 0 && vdoValue > vdoEditFieldBottom) {
							vdoEditFieldBottom = vdoValue;
							vdoEditFieldTop = vdoValue - serverViewportRect.height();
							bUpdateEditField = true;
						}
					}
					break;
					case 23:
					{
						if (vdoValue > 0 && vdoValue > vdoEditFieldRight) {
							vdoEditFieldRight = vdoValue;
							vdoEditFieldLeft = vdoValue - serverViewportRect.width();
							bUpdateEditField = true;
						}
					}
					break;
					case 24:
					{
						// Key 24 is always present in tables built by getDeviceDefaults, and its
						// presence makes the supported-orientations setter win over the
						// orientation collected from keys 2 and 3.
						bSetSupportedOrientations = true;
						vdoSupportedOrientations = vdoValue;
					}
					break;
					default:
						Log.w(TAG, "Unrecognised VDO Context ID: " + vdoKey);
						break;
					}
				}

				if(bSetSupportedOrientations)
				{
					setReceiverSupportedOrientations(vdoSupportedOrientations);
				}
				else
				{
					setReceiverOrientationInfo(vdoOrientationInfo);				
				}

				// Scroll or Zoom only if mobile friendly mode is not set 
				if (!m_scrollMode.isSet(16)) {
					// The three moves run in this order, so the explicit origin is applied after
					// the viewport rectangle is shown, and the edit field, when updated, is shown
					// last.
					viewportController.moveToShow(vdoViewportLeft,vdoViewportTop,vdoViewportRight,vdoViewportBottom,false,true);
					viewportController.moveTo(vdoViewportOriginLeft,vdoViewportOriginTop);
					if (bUpdateEditField) {
						viewportController.moveToShow(vdoEditFieldLeft,vdoEditFieldTop,vdoEditFieldRight,vdoEditFieldBottom,false,false);	
					}
				}
			}
		};
	}

	/**
	 * Applying an explicit orientation turns off supported-orientation mode, records the flags,
	 * and derives both the Android orientation constant and the matching single-bit supported
	 * mask.
	 */
	private void setReceiverOrientationInfo(OrientationInformation orientationInfo) {
		m_usingSupportedOrientations = false;
		
		int deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; 
		m_orientationFlags = orientationInfo.getOrientationFlags();

		// Flag 2 means auto-rotate: the sensor decides the orientation and all four orientation
		// bits become supported.
		if (m_orientationFlags == 2) {
			deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
			
			m_supportedOrientations = 15;
		}
		else if (m_orientationFlags == 1) {
			// With a fixed orientation, e.g. orientation 3, the activity is locked to LANDSCAPE
			// and the supported mask becomes 1; an orientation outside 1 to 4 leaves the constant
			// UNSPECIFIED and keeps the old mask.
			switch (orientationInfo.getOrientation()) {
			case 1:
				deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				m_supportedOrientations = 4;
				break;
			case 2:
				deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				m_supportedOrientations = 8;
				break;
			case 3:
				deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				m_supportedOrientations = 1;
				break;
			case 4:
				deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				m_supportedOrientations = 2;
				break;
			}
		}

		// If no case matched, the constant is still UNSPECIFIED and setOrientation neither changes
		// the screen nor sends events.
		setOrientation(deviceOrientation, m_orientationFlags);
	}
	
	/**
	 * True only if a magnetic field sensor exists together with either a gravity or an
	 * accelerometer sensor; either kind alone is not enough.
	 */
	private boolean hasOrientationSensor() {
		SensorManager sensorManager = (SensorManager) m_activity.getSystemService(Activity.SENSOR_SERVICE);
		List<Sensor> gravitySensor = sensorManager.getSensorList( Sensor.TYPE_GRAVITY );
		List<Sensor> accelerometerSensor = sensorManager.getSensorList( Sensor.TYPE_ACCELEROMETER );
		List<Sensor> magFieldSensor = sensorManager.getSensorList( Sensor.TYPE_MAGNETIC_FIELD );
		return ( ( gravitySensor.size() > 0 || accelerometerSensor.size() > 0 )
			  && magFieldSensor.size() > 0 );
	}

	/**
	 * Let subclasses read which of the two setters last ran and the mask it left behind.
	 */
	protected boolean isUsingSupportedOrientations() {
		return m_usingSupportedOrientations;
	}

	protected int getSupportedOrientations() {
		return m_supportedOrientations;
	}

	/**
	 * For any mask other than 15 the screen is locked to the first supported orientation in the
	 * fixed priority order, e.g. mask 3 locks to LANDSCAPE and mask 12 to PORTRAIT; mask 0 leaves
	 * the constant UNSPECIFIED, so nothing changes.
	 */
	private void setReceiverSupportedOrientations(int supportedOrientations) {
		m_usingSupportedOrientations = true;
		m_supportedOrientations = supportedOrientations;

		int deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

		if (m_supportedOrientations == 15) {
			// Set orientationFlags as AutoRotate and deviceOrientation as Auto
			m_orientationFlags = 2;
			deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		}
		else {
			// Set orientationFlags as FixedOrientation. Note: the actual screen orientation doesn't matter here.
			// What counts is deviceOrientation flag. It is set using the priority order - Portrait, Landscape, ReverseLandscape and Reverse Portrait
			m_orientationFlags = 1;
			if ((m_supportedOrientations & 4) > 0)
				deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			else if ((m_supportedOrientations & 1) > 0)
				deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			else if ((m_supportedOrientations & 2) > 0)
				deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			else if ((m_supportedOrientations & 8) > 0)
				deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		}
		setOrientation(deviceOrientation, m_orientationFlags);
	}

	/**
	 * Runs on a new thread, so callers return before the orientation is requested. Nothing happens
	 * for UNSPECIFIED; otherwise the orientation-changed and display-settings events are sent only
	 * for fixed orientations (flags 1), and the supported-orientations event is sent in both
	 * cases.
	 */
	protected void setOrientation(final int deviceOrientation, final int orientationFlags) {
		Thread t = new Thread() {
			@Override
			public void run() {
				if (deviceOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
					m_activity.setRequestedOrientation(deviceOrientation);
					if (orientationFlags == 1)
					{
						sendOrientationChangeEvents();
					}
					sendSupportedOrientationsChangeEvent();
				}
			} 
		};
		t.start();
	}

	/**
	 * The event is sent with status 0 whether or not the target actually changed.
	 */
	private void setBackButtonTarget(int buttonTarget) {
		m_backButtonTarget = buttonTarget;

		// Send button target changed flag & status

		if (m_mrvcEventsCallback != null)
			m_mrvcEventsCallback.sendEventButtonTargetChanged(buttonTarget, 0);
	}

	/**
	 * Mode 1 sets flag 1 and mode 2 sets flag 16; every other mode sets flag 2, which
	 * getScrollMode reports as 3 when neither flag 1 nor 16 is set.
	 */
	private void setReceiverScrollMode(int scrollMode) {
		switch (scrollMode) {
		case 1:
			m_scrollMode.set(1); 
			break;
		case 2:
			m_scrollMode.set(16, true); 
			break;
		default:
			m_scrollMode.set(2); 
			break;
		}
	}

	/**
	 * Read from the current Configuration on each call, so attaching or removing a hardware
	 * keyboard is reflected the next time this is called.
	 */
	private DeviceInputInformation retrieveDeviceInputInformation() {
		int flags = 0;
		Configuration config = m_activity.getResources().getConfiguration();

		// Indicate presence of a trackball
		flags = IFlagSet.Impl.set(flags, 1,(config.navigation == Configuration.NAVIGATION_TRACKBALL));

		// Indicate if a hardware keyboard is present
		flags = IFlagSet.Impl.set(flags, 2,config.keyboard != Configuration.KEYBOARD_NOKEYS);

		flags = IFlagSet.Impl.set(flags, 12,true);

		flags = IFlagSet.Impl.set(flags, 80,false);

		return new DeviceInputInformation(flags);
	}

	public int getBackButtonTarget() {
		return m_backButtonTarget;
	}

	/**
	 * Reads the file path back from the MediaStore row the camera wrote, copies it to the private
	 * id.jpg location, and deletes the public row. Any exception is swallowed, the URI is cleared
	 * in every case, and a missing copy is reported as status 1.
	 */
	public void cameraPictureTaken() {
		String capturePicturePathPrivateLocation = null;

		if (m_cameraImageUri != null) {
			Cursor cursor = null;
			try {
				// Retrieve image details from the public area's datastore
				String[] imageCaptureDetails = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
				cursor = m_activity.getContentResolver().query(m_cameraImageUri, imageCaptureDetails, null, null, null);
				if (cursor.moveToFirst()) {
					String publicCaptureFilePath = cursor.getString(cursor.getColumnIndex(imageCaptureDetails[1]));
					// Without a pending picture id nothing is copied, though the public row is
					// still deleted.
					if (m_pictureId != INVALID_PICTURE_ID) {
						capturePicturePathPrivateLocation = copyCaptureToPrivateLocation(publicCaptureFilePath, Integer.toString(m_pictureId), CAPTURE_EXTENSION_JPG);
					}
					int deleted = m_activity.getContentResolver().delete(m_cameraImageUri, null, null);
					if (deleted > 0) {
						Log.e(TAG, "cameraPictureTaken(): picture successfully removed from public area");
					}
				}
			} catch (Exception ex) {
			}
			finally {
				// After processing, reset path to null
				m_cameraImageUri = null;
				// cleanup
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}

		if (capturePicturePathPrivateLocation == null) {
			sendCameraPictureTakenEvent(1, 2);
		}
		else {
			// Status 0 is still re-checked by sendCameraPictureTakenEvent, which reports 1 if the
			// copied file turns out to be empty.
			sendCameraPictureTakenEvent(0, 2);
		}
	}

	/**
	 * Returns 0 for a missing file, so callers treat absent and empty files alike.
	 */
	private long getCaptureFileSize(File captureFile) {

		long captureFileSize = 0;
		if (captureFile.exists()) {
			captureFileSize = captureFile.length();
		} 
		return captureFileSize;
	}

	/**
	 * Copies the source file in 1024-byte chunks to the external files directory under
	 * captureIdString plus fileExtension, e.g. "ff" and ".mp4" give ff.mp4; both streams are
	 * closed in the finally block.
	 */
	private String copyCaptureToPrivateLocation(String srcfilepath, String captureIdString, String fileExtension) {
		String retString = null;
		File dstFile = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		dstFile = new File(m_activity.getExternalFilesDir(null) ,captureIdString + fileExtension);
		try {
			try {
				fis = new FileInputStream(new File(srcfilepath));
				fos = new FileOutputStream(dstFile);
				byte[] b = new byte[1024];
				int noOfBytes = 0;
				while ((noOfBytes = fis.read(b)) != -1) {
					fos.write(b, 0, noOfBytes);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		} finally {
			try {
				if(fis!=null) fis.close();
				if(fos!=null) fos.close();
				retString = dstFile.getAbsolutePath();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		return retString;
	}

	/**
	 * Replaces the external storage root at the start of the path with "/mnt/sdcard", e.g.
	 * "/storage/emulated/0/Android/x.jpg" becomes "/mnt/sdcard/Android/x.jpg"; a null path stays
	 * null.
	 */
	private String changeMountPoint(String filepath) {
		String retString = null;
		if (filepath != null) {
			retString = filepath.replaceFirst(Environment.getExternalStorageDirectory().getPath(), "/mnt/sdcard"); 
		}
		return retString;
	}

	/**
	 * Statuses 1, 44 and 45 are sent as given, with no size or path, and keep m_pictureId. Any
	 * other status is re-checked against the private id.jpg file: an empty or missing file turns
	 * it into 1, otherwise size and rewritten path are sent, e.g. status 0 with a 2048-byte file
	 * sends 2048. Both of these paths then reset m_pictureId.
	 */
	private void sendCameraPictureTakenEvent(int statusCode, int statusComponent)
	{
		if (m_mrvcEventsCallback != null) {
			if (statusCode != 1 && statusCode != 44 && statusCode != 45) {
				File cameraPictureFile = new File(m_activity.getExternalFilesDir(null), m_pictureId + CAPTURE_EXTENSION_JPG);
				long pictureSize = getCaptureFileSize(cameraPictureFile);
				if (pictureSize <= 0) {
					statusCode = 1;
				}
				if (statusCode != 1) {
					m_mrvcEventsCallback.sendCameraPictureTakenEvent(m_pictureId, statusCode, statusComponent, pictureSize, changeMountPoint(cameraPictureFile.getPath()));	
				}
				else {
					m_mrvcEventsCallback.sendCameraPictureTakenEvent(m_pictureId, statusCode, statusComponent, 0, null);
				}
				m_pictureId = INVALID_PICTURE_ID;
			}
			else {
				m_mrvcEventsCallback.sendCameraPictureTakenEvent(m_pictureId, statusCode, statusComponent, 0, null);
			}
		}
	}

	private void sendCameraPictureRemovedEvent(MRVCCmdCameraPictureRemoveRequest cmd, int errorCode) {
		if (m_mrvcEventsCallback != null)
			m_mrvcEventsCallback.sendCameraPictureRemovedEvent(cmd, errorCode);
	}

	/**
	 * Reports status 6 with component 2 for the pending picture id and leaves m_pictureId as it
	 * is.
	 */
	public void sendCancelledCameraPictureTakenEvent() {
		if (m_mrvcEventsCallback != null)
			m_mrvcEventsCallback.sendCameraPictureTakenEvent(m_pictureId, 6, 2, 0, null);
	}

	private void sendOrientationChangeEvents() {
		if (m_mrvcEventsCallback != null) {
			m_mrvcEventsCallback.sendEventOrientationChanged();
			m_mrvcEventsCallback.sendEventDisplaySettingsChanged();
		}
	}

	private void sendSupportedOrientationsChangeEvent() {
		if (m_mrvcEventsCallback != null)
			m_mrvcEventsCallback.sendEventSupportedOrientationChanged();
	}

	/**
	 * Sends the transaction id of the request that caused the switch, with the new and previous
	 * process ids.
	 */
	private void sendEventVdoContextChanged(int transactionId, int currentProcessId, int previousProcessId) {
		if (m_mrvcEventsCallback != null)
			m_mrvcEventsCallback.sendEventVdoContextSwitched(transactionId, 0, 19, currentProcessId, previousProcessId);
	}

	/**
	 * Same flow as cameraPictureTaken, but the private copy keeps the captured file's own
	 * extension and is named by the hex capture id. A successful copy goes to
	 * PostProcessPictureCaptureTask, whose callbacks send the final event; any failure sends
	 * status 1 with component 20 straight away.
	 */
	public void pictureCaptured() {
		String capturePicturePathPrivateLocation = null;

		if (m_pictureCaptureUri != null) {
			Cursor cursor = null;
			try {
				// Retrieve image details from the public area's datastore
				String[] imageCaptureDetails = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
				cursor = m_activity.getContentResolver().query(m_pictureCaptureUri, imageCaptureDetails, null, null, null);
				if (cursor.moveToFirst()) {
					String publicCaptureFilePath = cursor.getString(cursor.getColumnIndex(imageCaptureDetails[1]));
					Matcher m = FILE_EXTENSION_PATTERN.matcher(publicCaptureFilePath);
					String pictureCaptureExtension = null;
					if (m.find()) {
						pictureCaptureExtension = m.group(1);
					}
					if (pictureCaptureExtension != null) {
						capturePicturePathPrivateLocation = copyCaptureToPrivateLocation(publicCaptureFilePath, Long.toHexString(m_capturePictureCmd.getCaptureId()), pictureCaptureExtension);
					}
					int deleted = m_activity.getContentResolver().delete(m_pictureCaptureUri, null, null);
					if (deleted > 0) {
						Log.i(TAG, "pictureCaptured(): picture file successfully removed from public area");
					}
					// else - can't do much about it
				}
			} catch (Exception ex) {
			}
			finally {
				// After processing, reset path to null
				m_pictureCaptureUri = null;
				// cleanup
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}
		if (capturePicturePathPrivateLocation == null) {
			sendPictureCapturedEvent(1, 20, null, null);
		}
		else {
			// The task receives the pending command, the copied file and the external files
			// directory, and reports back through the success or failure callbacks below.
			PostProcessPictureCaptureTaskParams taskParams = new PostProcessPictureCaptureTaskParams(m_capturePictureCmd, capturePicturePathPrivateLocation, m_activity.getExternalFilesDir(null));		
			PostProcessPictureCaptureTask sessionCleanupTask = new PostProcessPictureCaptureTask(this);
			sessionCleanupTask.execute(taskParams);
		}
	}

	@Override
	public void onPostProcessPictureCaptureTaskSuccess(int statusCode, int statusComponent, CapturedFiles capFiles, CapturedPictureProperties picProperties) {	
		sendPictureCapturedEvent(statusCode, statusComponent, capFiles, picProperties);
	}

	@Override
	public void onPostProcessPictureCaptureTaskFailure(int statusCode, int statusComponent) {
		sendPictureCapturedEvent(statusCode, statusComponent, null, null);
	}

	/**
	 * A success status with a non-positive file size is turned into 1; null arguments are replaced
	 * with empty objects so the callback always receives values. Clearing m_capturePictureCmd ends
	 * the pending capture, but only when a callback is bound.
	 */
	private void sendPictureCapturedEvent(int statusCode, int statusComponent, CapturedFiles capFiles, CapturedPictureProperties picProperties) {	
		if (m_mrvcEventsCallback != null) {

			if ((statusCode == 0) && 
					(picProperties.getFileSize() <= 0)) {
				statusCode = 1;
			}
			if (capFiles == null) {
				capFiles = new CapturedFiles(null, null, null);
			}
			if (picProperties == null) {
				picProperties = new CapturedPictureProperties();
			}
			m_mrvcEventsCallback.sendPictureCapturedEvent(statusCode, statusComponent, capFiles, picProperties);
			m_capturePictureCmd = null;
		}
	}

	/**
	 * Follows the URI returned by the recorder: the file is copied only when an audio capture is
	 * pending and the path has an extension, and success continues in PostProcessAudioCaptureTask.
	 * A null URI or any failure reports status 3 with component 20.
	 */
	public void audioCaptured(Uri audioCaptureUri) {
		String audioCapturePathPrivateLocation = null;

		if (audioCaptureUri != null) {
			Cursor cursor = null;
			try {
				// Retrieve recorded audio content details
				String[] audioCaptureDetails = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA };
				cursor = m_activity.getContentResolver().query(audioCaptureUri, audioCaptureDetails, null, null, null);
				if (cursor.moveToFirst()) {
					String publicCaptureFilePath = cursor.getString(cursor.getColumnIndex(audioCaptureDetails[1]));
					String audioCaptureExtension = null;
					Matcher m = FILE_EXTENSION_PATTERN.matcher(publicCaptureFilePath);
					if (m.find()) {
						audioCaptureExtension = m.group(1);
					}
					if (m_audioCaptureId != INVALID_CAPTURE_ID && audioCaptureExtension != null) {
						audioCapturePathPrivateLocation = copyCaptureToPrivateLocation(publicCaptureFilePath, Long.toHexString(m_audioCaptureId), audioCaptureExtension);
					}
					// The public audio file is deleted through the file system, not through the
					// content resolver, and this happens whether or not the copy was made.
					File file = new File(publicCaptureFilePath); 
					boolean deleted = file.delete();
					if (deleted) {
						Log.i(TAG, "audioCaptured(): audio file successfully removed from public area");
					}
					// else - can't do much about it
				}
			} catch (Exception ex) {
			}
			finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}

		if (audioCapturePathPrivateLocation == null) {
			sendAudioCapturedEvent(3, 20, null, null);
		}
		else {
			PostProcessAudioCaptureTaskParams taskParams = new PostProcessAudioCaptureTaskParams(m_audioCaptureId, audioCapturePathPrivateLocation, m_activity.getExternalFilesDir(null));		
			PostProcessAudioCaptureTask sessionCleanupTask = new PostProcessAudioCaptureTask(this);
			sessionCleanupTask.execute(taskParams);
		}
	}

	@Override
	public void onPostProcessAudioCaptureTaskSuccess(int statusCode, int statusComponent, CapturedFiles capFiles, CapturedAudioProperties audioProperties) {	
		sendAudioCapturedEvent(statusCode, statusComponent, capFiles, audioProperties);
	}

	@Override
	public void onPostProcessAudioCaptureTaskFailure(int statusCode, int statusComponent) {
		sendAudioCapturedEvent(statusCode, statusComponent, null, null);
	}

	/**
	 * Audio reports failure as 3, so a success status with a non-positive file size becomes 3; the
	 * pending audio id is reset only when a callback is bound.
	 */
	private void sendAudioCapturedEvent(int statusCode, int statusComponent, CapturedFiles capFiles, CapturedAudioProperties audioProperties) {	
		if (m_mrvcEventsCallback != null) {
			if ((statusCode == 0) && 
					(audioProperties.getFileSize() <= 0)) {
				statusCode = 3;
			}
			if (capFiles == null) {
				capFiles = new CapturedFiles(null, null, null);
			}
			if (audioProperties == null) {
				audioProperties = new CapturedAudioProperties();
			}
			m_mrvcEventsCallback.sendAudioCapturedEvent(statusCode, statusComponent, capFiles, audioProperties);		
			m_audioCaptureId = INVALID_CAPTURE_ID;
		}
	}

	/**
	 * Same as audioCaptured but for video: failures report status 2 with component 20, and the
	 * public file is deleted after the copy attempt.
	 */
	public void videoCaptured(Uri videoCaptureUri) {
		String videoCapturePathPrivateLocation = null;

		if (videoCaptureUri != null) {
			Cursor cursor = null;
			try {
				// Retrieve recorded video content details
				String[] videoCaptureDetails = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };
				cursor = m_activity.getContentResolver().query(videoCaptureUri, videoCaptureDetails, null, null, null);
				if (cursor.moveToFirst()) {
					String publicCaptureFilePath = cursor.getString(cursor.getColumnIndex(videoCaptureDetails[1]));
					Matcher m = FILE_EXTENSION_PATTERN.matcher(publicCaptureFilePath);
					String videoCaptureExtension = null;
					if (m.find()) {
						videoCaptureExtension = m.group(1);
					}
					if (m_videoCaptureId != INVALID_CAPTURE_ID && videoCaptureExtension != null) {
						videoCapturePathPrivateLocation = copyCaptureToPrivateLocation(publicCaptureFilePath, Long.toHexString(m_videoCaptureId), videoCaptureExtension);
					}
					File file = new File(publicCaptureFilePath); 
					boolean deleted = file.delete();
					if (deleted) {
						Log.i(TAG, "videoCaptured(): video file successfully removed from public area");
					}
					// else - can't do much about it	
				}
			} catch (Exception ex) {
			}
			finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}

		if (videoCapturePathPrivateLocation == null) {
			sendVideoCapturedEvent(2, 20, null, null);
		}
		else {
			// The quality chosen in captureVideoRequest, 25 or 100, travels with the copied file
			// to the post-processing task.
			PostProcessVideoCaptureTaskParams taskParams = new PostProcessVideoCaptureTaskParams(m_videoCaptureId, m_videoQuality, videoCapturePathPrivateLocation, m_activity.getExternalFilesDir(null));		
			PostProcessVideoCaptureTask sessionCleanupTask = new PostProcessVideoCaptureTask(this);
			sessionCleanupTask.execute(taskParams);		
		}
	}

	@Override
	public void onPostProcessVideoCaptureTaskSuccess(int statusCode, int statusComponent, CapturedFiles capFiles, CapturedVideoProperties videoProperties) {	
		sendVideoCapturedEvent(statusCode, statusComponent, capFiles, videoProperties);
	}

	@Override
	public void onPostProcessVideoCaptureTaskFailure(int statusCode, int statusComponent) {
		sendVideoCapturedEvent(statusCode, statusComponent, null, null);
	}

	/**
	 * Video reports failure as 2, so a success status with a non-positive file size becomes 2; the
	 * pending video id is reset only when a callback is bound.
	 */
	private void sendVideoCapturedEvent(int statusCode, int statusComponent, CapturedFiles capFiles, CapturedVideoProperties videoProperties) {	
		if (m_mrvcEventsCallback != null) {
			if ((statusCode == 0) && 
					(videoProperties.getFileSize() <= 0)) {
				statusCode = 2;
			}
			if (capFiles == null) {
				capFiles = new CapturedFiles(null, null, null);
			}
			if (videoProperties == null) {
				videoProperties = new CapturedVideoProperties();
			}
			m_mrvcEventsCallback.sendVideoCapturedEvent(statusCode, statusComponent, capFiles, videoProperties);
			m_videoCaptureId = INVALID_CAPTURE_ID;
		}
	}

	/**
	 * The three cancel helpers send status 6 with component 20 and empty files and properties;
	 * none of them clears the pending capture state.
	 */
	public void sendCancelledCapturePictureEvent() {
		if (m_mrvcEventsCallback != null) {
			CapturedFiles capFiles = new CapturedFiles(null, null, null);
			CapturedPictureProperties picProperties = new CapturedPictureProperties();
			m_mrvcEventsCallback.sendPictureCapturedEvent(6, 20, capFiles, picProperties);
		}
	}

	public void sendCancelledCaptureVideoEvent() {
		if (m_mrvcEventsCallback != null) {
			CapturedFiles capFiles = new CapturedFiles(null, null, null);
			CapturedVideoProperties videoProperties = new CapturedVideoProperties();
			m_mrvcEventsCallback.sendVideoCapturedEvent(6, 20, capFiles, videoProperties);
		}
	}

	public void sendCancelledCaptureAudioEvent() {
		if (m_mrvcEventsCallback != null) {
			CapturedFiles capFiles = new CapturedFiles(null, null, null);
			CapturedAudioProperties audioProperties = new CapturedAudioProperties();
			m_mrvcEventsCallback.sendAudioCapturedEvent(6, 20, capFiles, audioProperties);
		}
	}

	/**
	 * Removal is keyed only by capture id and the external files directory; which files match is
	 * decided inside RemoveCaptureTask.
	 */
	private void removeCapture(long captureId) {
		RemoveCaptureTaskParams taskParams = new RemoveCaptureTaskParams(captureId, m_activity.getExternalFilesDir(null));		
		RemoveCaptureTask removeCaptureTask = new RemoveCaptureTask(this);
		removeCaptureTask.execute(taskParams);
	}

	/**
	 * Success reports status 0 and failure status 5, both with component 20.
	 */
	@Override
	public void onRemoveCaptureTaskSuccess() {
		m_mrvcEventsCallback.sendCaptureMediaRemovedEvent(0, 20);
	}

	@Override
	public void onRemoveCaptureTaskFailure() {
		m_mrvcEventsCallback.sendCaptureMediaRemovedEvent(5, 20);
	}

	/**
	 *  Callback used to connect the MobileReceiverVirtualChannelHost to the events callback. It is invoked
	 *  within the context of the post handler.
	 */
	public interface IOnBindCommit {
		/**
		 * Receives the callback right after it has been stored in m_mrvcEventsCallback, so events
		 * sent from within connect are already delivered.
		 */
		void connect(IMrVcEventsCallback eventsCallback);
	}

}
