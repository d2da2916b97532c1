/*
 * Hosts a remote session on screen and ties it to the Android activity lifecycle. onCreate either
 * builds a new Session with its SessionHandler or reuses one already in SessionRegistry, wires up
 * UiComponents, extensions, stats overlays, the layout and permission handling, and then starts
 * the handler. The configuration, focus, multi-window and lifecycle callbacks keep the window
 * decor, the orientation helpers, the session size and the engine's foreground flag in step with
 * the device. Ending goes through endSession, which queues an EndSessionCommand or runs
 * finishRunnable. onActivityResult routes returned results by request code, and onDestroy releases
 * components, then either removes the shared session or exits the process.
 */
package com.pelvaro.client.gui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.app.res.R;

import com.pelvaro.client.SessionInitializer;
import com.pelvaro.client.CasUtils;
import com.pelvaro.client.CasAnalytics.CasEventHandlerHDX;
import com.pelvaro.client.ClientConfig;
import com.pelvaro.client.ContextUtil;
import com.pelvaro.client.ReceiverConfigFile;
import com.pelvaro.client.analytics.AnalyticsTracker;
import com.pelvaro.client.commands.CommandQueue;
import com.pelvaro.client.core.AppGlobals;
import com.pelvaro.client.core.SessionManager;
import com.pelvaro.client.core.registry.SessionRegistry;
import com.pelvaro.client.core.ui.ToastHelper;
import com.pelvaro.client.features.FeatureFlags;
import com.pelvaro.client.gesture.GestureState;
import com.pelvaro.client.gui.commands.EndSessionCommand;
import com.pelvaro.client.gui.input.InputDispatcher;
import com.pelvaro.client.gui.keyboard.ExtendedKeyboardHelper;
import com.pelvaro.client.gui.windowmanager.clientdialog.ClientDialog;
import com.pelvaro.client.gui.windowmanager.clientdialog.DialogHolder;
import com.pelvaro.client.handler.SessionHandler;
import com.pelvaro.client.hdxcast.HubUtil;
import com.pelvaro.client.hdxcast.HdxCastManager;
import com.pelvaro.client.ActivityTracker;
import com.pelvaro.client.icaprofile.ProfileKey;
import com.pelvaro.client.icaprofile.ProfileUtil;
import com.pelvaro.client.icaprofile.ReadableICAProfile;
import com.pelvaro.client.ContextHolder;
import com.pelvaro.client.input.SoftInputState;
import com.pelvaro.client.module.vd.mobilevc.IMobileDeviceController;
import com.pelvaro.client.module.vd.mobilevc.MRVCInitializer;
import com.pelvaro.client.module.vd.multitouch.IMtVcTouchEventsCallback;
import com.pelvaro.client.module.vd.sens.SensVCInitializer;
import com.pelvaro.client.module.vd.vcsdk.PartnerServiceHelper;
import com.pelvaro.client.module.vd.videomixingoverlaysdk.VideoMixingOverlayService;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.session.SessionListener;
import com.pelvaro.client.util.ActivityForResultInterface;
import com.pelvaro.client.util.DeviceInfo;
import com.pelvaro.client.util.GuiEventType;
import com.pelvaro.client.util.OrientationHelper;
import com.pelvaro.client.util.BooleanSupplier;
import com.pelvaro.client.util.ValueFunction;
import com.pelvaro.client.TraceLogger;
import com.pelvaro.client.ActivityHelper;
import com.pelvaro.util.Log;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiverViewActivity extends AppCompatActivity
	implements Application.ActivityLifecycleCallbacks
{
	public static final String TAG = "ReceiverViewActivity";
	
	/**
	 * Both menu callbacks return false, so the activity never shows an options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		return false; 
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		return false;
	}

	/**
	 * Only defers to the superclass; this activity adds no handling of its own for permission
	 * results.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	public static interface PreferencesProvider
	{
		SharedPreferences getPreferences();
	}
	
	/**
	 * The anonymous provider keeps a reference to the activity and calls
	 * getPreferences(MODE_PRIVATE) on each request, so it returns the activity's private
	 * preference file as it is at call time.
	 */
	public static PreferencesProvider createPreferencesProvider(final Activity activity)
	{
		return new PreferencesProvider()
		{
			public SharedPreferences getPreferences()
			{
				return activity.getPreferences(MODE_PRIVATE);
			}
		};
	}
	
	/**
	 * Names this activity's runtime class in this package; each new OrientationHelper in onCreate,
	 * onResume and onConfigurationChanged receives it.
	 */
	private ComponentName buildComponentName()
	{
		return new ComponentName(getPackageName(), getClass().getName());
	}
	
	/**
	 * Both runnables are taken from uiComponents in onCreate. finishRunnable is the teardown that
	 * endSession runs when there is no session, and that onDestroy runs when a command queue
	 * exists.
	 */
	private Runnable initRunnable;
	private Runnable finishRunnable;
	CommandQueue commandQueue;
	ConnectionMonitor connectionMonitor = null;
	/**
	 * endSession sets this to null after queuing the end command. showExitPrompt and the lifecycle
	 * callbacks check for null before using it.
	 */
	Session session = null;
	StatusTracker statusTracker = StatusTracker.getInstance();
	private StorageTracker storageTracker = StorageTracker.getInstance();
	private String sessionId;
	/**
	 * Assigned in onCreate. The orientation callbacks and the session listener read it when they
	 * run, not when they are created.
	 */
	Activity self;
	DisplayHost displayHost = null;
	MRVCInitializer mrvcInitializer = new MRVCInitializer();
	ResultCallbacks mrvcCallbackHost;
	private OrientationHelper orientationHelper;
	int lastOrientation;
	private boolean sharedSession = true;
	SessionHandler sessionHandler;
	/**
	 * Static, so every instance of this activity in the process writes into the same JSON object,
	 * which onCreate then hands to the session info.
	 */
	private static JSONObject sessionInfo = new JSONObject();
	
	/**
	 * Walks the storage volumes, adds one to the session's drive count for each volume, and
	 * records the volume's path, state and description as three ';'-joined strings in sessionInfo.
	 * The session must be non-null when this is called.
	 */
	private void recordMountedDrives()
	{
		ArrayList<String> driveFilePaths = new ArrayList<String>();
		ArrayList<String> cardStates = new ArrayList<String>();
		ArrayList<String> volumeNames = new ArrayList<String>();

		StorageManager storMan = (StorageManager) getSystemService(STORAGE_SERVICE);
		try
		{
			for (StorageVolume volume : storMan.getStorageVolumes())
			{
				session.getInfo().setDriveCount(session.getInfo().getDriveCount() + 1);
				// getPath is looked up on the volume's runtime class by reflection. If the lookup
				// or the call throws, the catch below logs it, and the three sessionInfo keys are
				// not written for this call.
				Method pathMethod = volume.getClass().getMethod("getPath");
				String path = (String) pathMethod.invoke(volume);
				driveFilePaths.add(path);
				cardStates.add(volume.getState());
				volumeNames.add(volume.getDescription(this));
				// Volumes are passed to the storage tracker only when the app is not running
				// embedded.
				if(!ActivityHelper.isEmbedded(getApplicationContext())){
					storageTracker.track(volume);
				}
			}
			// Entries are joined with ';' in volume order, so two volumes give "pathA;pathB", and
			// the states and names line up by position.
			sessionInfo.put("MountedDriveFilePaths", TextUtils.join(";", driveFilePaths));
			sessionInfo.put("MountedDriveSdCardStates", TextUtils.join(";", cardStates));
			sessionInfo.put("MountedDriveVolumeNames", TextUtils.join(";", volumeNames));
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | JSONException e)
		{
			Log.e(TAG, Log.getStackTraceString(e));
			Log.e(TAG, "Exception in setMountedDriveInfo:" + e.getMessage());
		}
	}
	
	/**
	 * Created when the activity is constructed, on the main thread. It runs delayed session
	 * starts, the one-by-one input chain and the posted input flag updates.
	 */
	final Handler handler = new Handler();

	/**
	 * Starts as DEFAULT until onCreate builds one for the window's decor view. Focus gain, leaving
	 * multi-window and keyboard configuration changes all call update on it.
	 */
	WindowDecor windowDecor = WindowDecor.DEFAULT;
	private ValueFunction<Boolean, RelativeLayout> layoutFactory;
	private String srId = null;
	private boolean casEnabled = false;
	RelativeLayout rootLayout;
	String resourceType;
	private String title;
	View overlayView;
	InputChain inputChain;
	Animation inAnimation;
	Animation outAnimation;
	private boolean bluetoothKeyboardFix = false;
	ImageButton keyboardButton;
	/**
	 * Set only after registerReceiver succeeds, so onDestroy unregisters the media receiver only
	 * if it really was registered.
	 */
	private boolean receiverRegistered = false;
	private boolean screenCaptureDisabled = false;
	/**
	 * Set in onCreate and in onMultiWindowModeChanged; multiWindowCheck reports it to the view
	 * state.
	 */
	private boolean inMultiWindow = false;
	UiComponents uiComponents = new UiComponents();
	private boolean audioV2Enabled = true;

	/**
	 * The dispatcher comes from uiComponents, which is built at field initialisation, so the
	 * router below wraps the same dispatcher the components use.
	 */
	final InputDispatcher inputDispatcher = uiComponents.getInputDispatcher();

	final InputRouter inputRouter = new InputRouter(inputDispatcher);
	
	//Suppliers of some info the ViewState needs, to avoid view impl
    //directly depending on stuff it doesn't need to.
	final BooleanSupplier hardwareKeyboardCheck = new BooleanSupplier()
    {

        // Reads the current resource configuration on every call, so the answer follows a keyboard
        // being attached or detached without any cached state.
        public boolean getAsBoolean()
        {
            return shouldHideKeyboard(getResources().getConfiguration());
        }
    };

    final BooleanSupplier multiWindowCheck = new BooleanSupplier()
    {
        @Override
        public boolean getAsBoolean()
        {
            return inMultiWindow;
        }
    };

	/**
	 * Inflates layout resources for the layout function.
	 */
	private final LayoutInflaterFn layoutInflater = new LayoutInflaterFn()
	{
		// Inflates with a null parent, so the view is not attached here; the layout function
		// places it.
		public View apply(final int resId)
		{
			return getWindow().getLayoutInflater().inflate(resId,null);
		}
	};

	/**
	 * Builds the function that creates the session layout.
	 */
	private ValueFunction<Boolean, RelativeLayout> createLayoutFactory(boolean hardwareAcceleration,
			boolean unikey, Bitmap splashIcon, LayoutInflaterFn layoutInflater, ReadableICAProfile profile,
			ViewController viewController, GestureState gestureState,
			OverlayHost session, SessionSizeCalculator sessionSize, SoftInputState softInputState, TwStatsOverlay twStats, GlStatsOverlay glStats)
	{
		// The returned function takes the presentation-mode flag and builds the root
		// RelativeLayout. onCreate applies it once, and onConfigurationChanged applies it again
		// when the density changes.
		return new ViewLayoutFunction(this, twStats, glStats, layoutInflater,gestureState,session,sessionSize,
				viewController,profile,unikey,splashIcon,softInputState,hardwareAcceleration);
	}

	private SessionEndCallback sessionEndCallback;

	/**
	 * Ends the session through the command queue, or finishes directly when there is no session.
	 ***/
	final void endSession()
	{
		// With a live session, the end is queued as an EndSessionCommand and the field is cleared,
		// so a second call finds no session and goes straight to finishRunnable. Without a
		// session, finishRunnable runs at once.
		boolean commandQueued = false;
		if(session != null)
		{
			commandQueue.enqueue(new EndSessionCommand(session, true));
			commandQueued = true;
			session = null;
		}
		if (!commandQueued)
		{
			finishRunnable.run();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// uiComponents hears about every focus change; the window decor is refreshed only when
		// focus is gained, using the current hardware keyboard state.
		uiComponents.onFocusChanged(hasFocus);

		if (hasFocus) {
			windowDecor.update(hardwareKeyboardCheck.getAsBoolean());
		}
	}

	private void runAfterDelay(long delay)
	{
		// A fresh SessionStarter is built on each call. A delay of 0 runs it on the caller's
		// thread right away; any other value posts it to the activity's handler after that many
		// milliseconds.
		final Runnable sessionStarter = new SessionStarter(this);

		if (delay == 0)
		{
			sessionStarter.run();
		}
		else
		{
			handler.postDelayed(sessionStarter, delay);
		}
	}
	
	final void terminateSession()
	{
		// The termination event is sent before endSession, using the CAS flag and srId read from
		// the launch intent.
		if (FeatureFlags.getInstance().isEnabled(getString(R.string.rfandroid_analytics_ws), true))
		{
			new CasEventHandlerHDX().generateSessionTerminationEvent(isCasEnabled(), getSrId(), this);
		}
		endSession();
	}

	/**
	 * The logoff variant sets a title, message and close button; the plain exit variant shows only
	 * a message and an exit button. Cancel has no listener, so it just dismisses.
	 */
	final void showExitPrompt(boolean logoff)
	{
		ClientDialog confirmDialog = new ClientDialog();
		ExitDialogListener exitListener = new ExitDialogListener(this,logoff);
		if (logoff)
		{
			confirmDialog.setTitle(R.string.promptForLogoffTitle);
			confirmDialog.setMessage(R.string.promptForLogoffMessage);
			confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, R.string.closeButtonPrompt, exitListener);
		}
		else
		{
			confirmDialog.setMessage(R.string.askBeforeExitMessage);
			confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, R.string.strExit, exitListener);
		}
		confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, R.string.strCancel, null);
		// The dialog is shown through the session's presenter, so nothing appears once endSession
		// has cleared the session.
		if (session != null)
		{
			session.getUi().getPresenter().showDialog(confirmDialog);
		}
	}

	/**
	 * Set in onCreate either from the sensor VC initializer or as a ResultDialog registered as a
	 * session extension. Request code 2000 results are forwarded to it.
	 */
	ResultDialog permissionHandler = null;
	private SensVCInitializer sensInitializer = null;
	/**
	 * Starts as the null-object callback, so calls on it are harmless until a real callback is
	 * assigned.
	 */
	IMtVcTouchEventsCallback touchEventsCallback = IMtVcTouchEventsCallback.NullTouchEventsCallback;

	boolean mobileFriendly = false;

	/**
	 * Width and height in the device's natural orientation, worked out in onCreate and carried
	 * through recreation by saveDeviceSize.
	 */
	int deviceWidth = 0;
	int deviceHeight = 0;
	DialogHolder dialog = null;

	/**
	 * resumed is true from onResume until onStop.
	 */
	boolean resumed;
	boolean visibleFlag;

	int eventCount = 0;
	
	BroadcastReceiver mediaReceiver = new MediaReceiver(this);

	/**
	 * Registers the media receiver for storage mount and eject events.
	 */
	void registerMediaReceiver() {
		// Listens only for mount and eject broadcasts with a file data scheme. A registration
		// failure is logged and leaves receiverRegistered false.
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			intentFilter.addDataScheme("file");
			registerReceiver(mediaReceiver, intentFilter);
			setReceiverRegistered(true);
		} catch (Exception e) {
			Log.e(TAG, "Exception while registering for media Storage events : " + e.getMessage());
		}
	}
	
	boolean isReceiverRegistered()
	{
		return receiverRegistered;
	}

	void setReceiverRegistered(boolean registered)
	{
		receiverRegistered = registered;
	}

	/**
	 * Only "APPLICATION" and "DESKTOP" produce an analytics event; other values send nothing. A
	 * null resourceType would throw here, which is why onCreate calls this only after checking for
	 * null.
	 */
	void reportSessionType() {
		if (resourceType.equals("APPLICATION")) {
			AnalyticsTracker.getInstance().trackEvent("Session_Information","Session_Type","APPLICATION");
		} else if (resourceType.equals("DESKTOP")) {
			AnalyticsTracker.getInstance().trackEvent("Session_Information","Session_Type","DESKTOP");
		}
	}
	
	/**
	 * Three states per tracked activity: null means tracked but not yet resumed, true means
	 * resumed and false means paused. Activities that were never tracked are absent, and
	 * isActivityResumed also returns null for them.
	 */
	private Map<Activity,Boolean> activityStates = new HashMap<Activity,Boolean>();
	
	public Boolean isActivityResumed(Activity activity){
		return activityStates.get(activity);
	}
	
	/**
	 * Storing null marks the activity as tracked, so the pause and resume callbacks start updating
	 * its state.
	 */
	public void trackActivity(Activity activity){
		activityStates.put(activity, null);
	}
	
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		
	}
	
	/**
	 * These callbacks are registered on the Application in onCreate, so they fire for every
	 * activity of the app, not just this one.
	 */
	@Override
	public void onActivityDestroyed(Activity activity) {
	    activityStates.remove(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Only tracked activities get their state flipped. The engine's foreground flag drops
		// whenever any app activity pauses and rises again in onActivityResumed.
		if(activityStates.keySet().contains(activity))
			activityStates.put(activity, false);
	    if (session!=null && session.getEngine()!=null)
	    	session.getEngine().setForeground(false);
	}

	/**
	 * Links the initializer, session and handler in this order: the initializer gets the session,
	 * the new handler is stored in the session info, the initializer is registered with the
	 * intent, and the intent is given to the handler. The session info must hold the handler
	 * before onCreate reads it back through getSessionHandler.
	 */
	SessionHandler createSessionHandler(SessionInitializer initializer, SessionRegistry sessionRegistry, Context applicationContext, Session session, Intent intent) {
		initializer.setSession(session);
		SessionHandler sessionHandler = new SessionHandler(applicationContext);
		session.getInfo().setSessionHandler(sessionHandler);
		sessionRegistry.register(initializer, intent);
		sessionHandler.setIntent(intent);
		return sessionHandler;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results are dispatched by request code alone. The file and QR cancel branches read
		// session.getInfo(), so they rely on the session still being set.
		if(requestCode == REQUEST_FILE_GET)
		{
			ActivityForResultInterface.onFileResult(data, getApplicationContext(),session.getInfo());
		}
		else if(requestCode == MRVC_REQUEST_CODE_MICROPHONE)
		{
			ActivityForResultInterface.onMicrophoneResult(resultCode, mrvcCallbackHost);
		}
		else if(requestCode == MRVC_REQUEST_CODE_CAMERA_VOICE)
		{
			ActivityForResultInterface.onCameraVoiceResult(resultCode, mrvcCallbackHost);
		}
		else if(requestCode == MRVC_REQUEST_CODE_CAMERA_TOUCH)
		{
			ActivityForResultInterface.onCameraTouchResult(data, resultCode, mrvcCallbackHost);
		}
		else if(requestCode == MRVC_REQUEST_CODE_SCAN_QR_CODE)
		{
			ActivityForResultInterface.onScanQrCodeResult(data, resultCode, mrvcCallbackHost);
		}
		else if(requestCode == 2000) {
			// Request code 2000 goes to whichever permission handler onCreate set up.
			permissionHandler.onPermissionResult();
		}
		else if (requestCode == 5000 && data != null)
		{
			// The selected extended keys arrive as a long extra (0 if missing) and are applied to
			// the extendedKeyButtons view.
			ExtendedKeyboardHelper.applyKeys(findViewById(R.id.extendedKeyButtons), data.getLongExtra("IntentKeyExtendedKeyboardKeys", 0));
		}
		else if(requestCode == 6001 && FeatureFlags.getInstance().isEnabled("rfandroid_workspace_hub", true)){
			Log.i(TAG, "onActivityResult.returned.");
			IntentResult barcode = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			if(barcode ==null){
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}
			if(barcode.getContents()==null)
			{
				ToastHelper.makeText(getApplicationContext(), getString(R.string.cancelQRCodeScan), Toast.LENGTH_LONG, session.getInfo().isHeadless()).show();
				return;
			}

			// Anything HubUtil cannot turn into an address is only logged; no cast is attempted.
			String ip = HubUtil.parseHubAddress(barcode.getContents());
			if(ip!=null){
				castSessionToHub(ip);
			}
			else{
				Log.i(TAG, "unknown qr code!");
			}
		}
	}

	/**
	 * Example: with a physical keyboard attached and exposed, keyboard is not NOKEYS and
	 * hardKeyboardHidden is NO, so this returns true, unless bluetoothKeyboardFix is set, in which
	 * case it returns false.
	 */
	private boolean shouldHideKeyboard(Configuration config)
	{
		// True when a hardware keyboard is present and exposed, unless the keyboard fix is active.
		return !bluetoothKeyboardFix && (config.keyboard != Configuration.KEYBOARD_NOKEYS && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if(activityStates.keySet().contains(activity))
			activityStates.put(activity,true);
	    if (session!=null && session.getEngine()!=null)
	    	session.getEngine().setForeground(true);
	}
	
	/**
	 * Snapshot of the last configuration seen. onCreate seeds it with keyboard forced to NOKEYS,
	 * and each onConfigurationChanged replaces it with a copy of the new one.
	 */
	private Configuration lastConfiguration;
	
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		
	}
	
	@Override
	public void onActivityStarted(Activity activity) {
		
	}
	@Override
	public void onActivityStopped(Activity activity) {
		
	}

	/**
	 * Compares the new configuration with lastConfiguration to decide what to redo: session size
	 * on a desktop-mode switch, window decor on keyboard changes, MRVC orientation events on
	 * screen changes, and a full layout rebuild on a density change. It then replaces the
	 * orientation helper and the snapshot.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		TraceLogger.verbose(32768L, "ReceiverViewActivity.onConfigurationChanged() - new Configuration: ");
		logConfiguration(newConfig);

		super.onConfigurationChanged(newConfig);

		// Entering or leaving desktop mode changes the usable area, so the session size is
		// recalculated when a calculator exists.
		if (ActivityHelper.isDesktopMode(lastConfiguration) != ActivityHelper.isDesktopMode(newConfig))
		{
			if (uiComponents.getSessionSizeCalculator() != null)
			{
				uiComponents.getSessionSizeCalculator().recalculate();
			}

		}

		// diff sets one bit per field that differs. Because the initial snapshot claims NOKEYS,
		// the first change that reports a keyboard also sets CONFIG_KEYBOARD.
		int diff = newConfig.diff(lastConfiguration);

		if ((diff & ActivityInfo.CONFIG_KEYBOARD) != 0)
		{
			final boolean hide = shouldHideKeyboard(newConfig);
			// When the keyboard is shown, the decor update is given an empty callback; when it is
			// hidden, no callback is passed.
			windowDecor.updateWithCallback(hide, hide ? null : () -> { });
		}

		// Any of these six bits counts as a possible screen-size change, but MRVC is told only if
		// the orientation value actually moved since lastOrientation.
		boolean screenSizeChanged = (diff & ActivityInfo.CONFIG_ORIENTATION) != 0
				|| (diff & ActivityInfo.CONFIG_SCREEN_SIZE) != 0
				|| (diff & ActivityInfo.CONFIG_UI_MODE) != 0
				|| (diff & ActivityInfo.CONFIG_SCREEN_LAYOUT) != 0
				|| (diff & ActivityInfo.CONFIG_NAVIGATION) != 0
				|| (diff & ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE) != 0;

		if (screenSizeChanged){
			final int currentOrientation = SplashScreenHelper.getOrientation(this);
			// MRVC gets both an orientation event and a display settings event, and only when its
			// events callback exists. lastOrientation is updated either way.
			if (currentOrientation != lastOrientation && mrvcInitializer.getMrvcEventsCallback() != null)
			{
				mrvcInitializer.getMrvcEventsCallback().sendEventOrientationChanged();
				mrvcInitializer.getMrvcEventsCallback().sendEventDisplaySettingsChanged();
			}
			lastOrientation = currentOrientation;
		}

		// A density change rebuilds the whole content view through the layout factory, then tells
		// uiComponents that the displays changed.
		if (lastConfiguration.densityDpi != newConfig.densityDpi)
		{
			setContentView(layoutFactory.apply(ActivityHelper.isPresentationMode(this)));
			uiComponents.onDisplaysChanged();
		}

		// A new OrientationHelper is created and enabled on every configuration change, whatever
		// the desktop mode.
		orientationHelper = new OrientationHelper(DeviceInfo.of(this),
				this.buildComponentName());
		orientationHelper.enable();
		// Copied, so later changes to newConfig do not alter the saved snapshot.
		lastConfiguration = new Configuration(newConfig);
	}

	/**
	 * On and Version both enable hardware acceleration on the view, Off disables it, and any other
	 * value leaves the view unchanged.
	 */
	private static void applyHardwareAcceleration(View view, ReceiverConfigFile.HardwareAcceleration hwac)
	{
		TraceLogger.verbose(2L, "Hardware acceleration configuration: "+hwac);
		switch(hwac)
		{
			case On:
				ActivityHelper.enableHardwareAcceleration(view);
				break;
			case Off:
				ActivityHelper.disableHardwareAcceleration(view);
				break;
			case Version:
				TraceLogger.info(2L, "Android version running is Honeycomb or later - enabling hardware acceleration");
				ActivityHelper.enableHardwareAcceleration(view);
				break;
			default:
				break;
		}
	}

	/**
	 * Mode 1 requests sensor portrait, mode 2 requests sensor landscape, and any other value
	 * returns control to the system with UNSPECIFIED.
	 */
	private static void applyOrientation(Activity activity, Handler handler, int robMode)
	{
		switch (robMode)
		{
			case 1:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
			case 2:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
			default:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	private OrientationEventListener orientationListener;
	private static final int SENSOR_DELAY_NORMAL = 3;

	/**
	 * TWIMode true reports the session as "app", otherwise as "desktop". Any exception while
	 * reading the profile or sending the event is logged and not rethrown.
	 */
	private void sendCasLaunchEvent(ReadableICAProfile profile) {
		try {
			boolean isIconic = ReadableICAProfile.ProfileReader.readBoolean(profile, "TWIMode", false);
			String sessionMode = isIconic ? "app" : "desktop";
			String initProgName = profile.getProperty("InitialProgram");
			String launchArgs = ProfileUtil.getLaunchArgs(profile);
			new CasEventHandlerHDX().generateSessionLaunchEvent(isCasEnabled(), getSrId(), this, sessionMode, initProgName, launchArgs);
		} catch (Exception e) {
			Log.e(TAG, "Exception in sendCasEvent method : " + e.toString());
		}
	}
	
	/**
	 * Get the session manager singleton.
	 */
	public SessionManager getSessionManager() {
		return SessionManager.getInstance();
	}

	/**
	 * Request codes that onActivityResult compares against to pick the handler for a returned
	 * result.
	 */
	private final static int REQUEST_FILE_GET = 7000;
	private static final int MRVC_REQUEST_CODE_MICROPHONE = 1000;
	private static final int MRVC_REQUEST_CODE_CAMERA_VOICE = 1001;
	private static final int MRVC_REQUEST_CODE_CAMERA_TOUCH = 1002;
	private static final int MRVC_REQUEST_CODE_SCAN_QR_CODE = 1003;

	public String getSrId() {
		return srId;
	}

	public boolean isCasEnabled() {
		return casEnabled;
	}

	/**
	 * Example: phoneOrCallWindow 0 returns primaryListener unchanged; a value of 1 or more with a
	 * non-null extended-key listener returns a ClickWrapper around both. A null extended-key
	 * listener also returns primaryListener.
	 */
	static View.OnClickListener wrapClickListener(int phoneOrCallWindow, final long screenId,
			final View.OnClickListener extKeyButtonClickListener, final View.OnClickListener primaryListener)
	{
		return phoneOrCallWindow >= 1 && extKeyButtonClickListener != null ?

		new ClickWrapper(primaryListener, screenId, phoneOrCallWindow, extKeyButtonClickListener)

				: primaryListener;
	}

	/**
	 * If both chains are null, this returns InputChain.NONE. Otherwise each step wraps the
	 * previous result: the combined chain is traced, serialised one by one on the handler, traced
	 * again, wrapped for the soft keyboard, given the keyboard listener and traced a last time, so
	 * that final traced layer is the outermost one returned.
	 */
	static InputChain buildInputChain(InputChain nonUiInputHandlerChain, InputChain uiInputHandlerChain,
			Handler handler, InputRouter inputRouter, ViewState viewState, View softKeyboardHolder,
			ISoftKeyboard.SoftKeyboardListener keyboardListener)
	{
		if(nonUiInputHandlerChain==null && uiInputHandlerChain==null)
		{
			return InputChain.NONE;
		}

		InputChain outputHandler = InputChain.Factory.chain(nonUiInputHandlerChain, uiInputHandlerChain);
		outputHandler = InputChain.Factory.traced(outputHandler,
				TraceLogger.tracer(4, 262144L, "ChainWrapper."));
		outputHandler = InputChain.Factory.oneByOne(handler, outputHandler);
		outputHandler = InputChain.Factory.traced(outputHandler,
				TraceLogger.tracer(4, 262144L, "OneByOneWrapper."));

		outputHandler = new SoftKeyboardInputHandler(outputHandler,inputRouter,softKeyboardHolder,viewState);

		outputHandler = InputChain.Factory.withKeyboardListener(outputHandler,keyboardListener);
		
		outputHandler = InputChain.Factory.traced(outputHandler,
				TraceLogger.tracer(4, 262144L, "SoftKeyboard."));
		return outputHandler;
	}

    private Runnable createKeyboardRunnable(final View v, final View softKeyboardInputHolder, final ReadableICAProfile profile, final ValueFunction<GuiEventType, View.OnLongClickListener> activityGuiEvents, final InputChain chain)
    {
        return new KeyboardRunnable(this, v, activityGuiEvents, chain, profile, softKeyboardInputHolder);
    }

	/**
	 * Does nothing if the id is not found under root.
	 */
	private static void hideView(View root, int viewId)
	{
		View view = root.findViewById(viewId);
		if(view != null)
		{
			view.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The keys written here must match the ones onCreate reads back when savedInstanceState is
	 * non-null.
	 */
	private void saveDeviceSize(Bundle bundle) {
		bundle.putInt("DeviceWidth", deviceWidth);
		bundle.putInt("DeviceHeight", deviceHeight);
	}

	/**
	 * Returns at once unless verbose logging for this trace area is enabled, so the display
	 * queries below cost nothing in normal runs.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void logConfiguration(Configuration conf)
	{
		if (!TraceLogger.isLoggable(4, 32768L))
		{
			return;
		}

		TraceLogger.verbose(32768L, "Android configuration: ");
		String tag;
		switch (conf.orientation)
		{
		case Configuration.ORIENTATION_LANDSCAPE:
			tag = "Landscape";
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			tag = "Portrait";
			break;
		default:
			throw new RuntimeException();
		}
		TraceLogger.verbose(32768L, "  Orientation: " + tag);

		String str = "Undefined";
		switch (conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
		{
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			str = "Small";
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			str = "Normal";
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			str = "Large";
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			str = "XLarge";
			break;
		case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
			str = "Undefined";
			break;
		default:
			throw new RuntimeException();
		}
		TraceLogger.verbose(32768L, "  Screen Layout Size: " + str);
		str = "Undefined";

		switch (conf.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK)
		{
		case Configuration.SCREENLAYOUT_LONG_NO:
			str = "No";
			break;
		case Configuration.SCREENLAYOUT_LONG_YES:
			str = "Yes";
			break;
		case Configuration.SCREENLAYOUT_LONG_UNDEFINED:
			str = "Undefined";
			break;
		default:
			throw new RuntimeException();
		}
		TraceLogger.verbose(32768L, "  Screen Layout Long: " + str);

		Display defaultDisplay = getWindowManager().getDefaultDisplay();
		Point displaySize = new Point();
		defaultDisplay.getSize(displaySize);
		TraceLogger.verbose(32768L, "  Screen size from window manager: " + displaySize.x + " x " + displaySize.y);
		TraceLogger.verbose(32768L, "  Config screen dimensions: " + conf.screenWidthDp + "dp x " + conf.screenHeightDp + "dp");

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		TraceLogger.verbose(32768L, "  Screen size from DisplayMetrics: " + displayMetrics.widthPixels + " x " + displayMetrics.heightPixels);
		TraceLogger.verbose(32768L, "  Pixel density from DisplayMetrics: " + displayMetrics.xdpi + "dpi x " + displayMetrics.ydpi + "dpi");
		TraceLogger.verbose(32768L, "  Logical display density from DisplayMetrics: " + displayMetrics.density);
		String densityDpiStr;
		String densityDpiConstant;
		switch (displayMetrics.densityDpi)
		{
		case DisplayMetrics.DENSITY_LOW:
			densityDpiConstant = "DENSITY_LOW";
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			densityDpiConstant = "DENSITY_DEFAULT/DENSITY_MEDIUM";
			break;
		case DisplayMetrics.DENSITY_TV:
			densityDpiConstant = "DENSITY_TV";
			break;
		case DisplayMetrics.DENSITY_HIGH:
			densityDpiConstant = "DENSITY_HIGH";
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			densityDpiConstant = "DENSITY_XHIGH";
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			densityDpiConstant = "DENSITY_XXHIGH";
			break;
		default:
			densityDpiConstant = "No density constant";
			break;
		}
		// Example: a 480 dpi display logs "480 (DENSITY_XXHIGH)"; a value with no listed constant
		// logs "No density constant".
		densityDpiStr = "" + displayMetrics.densityDpi + " (" + densityDpiConstant + ")";
		TraceLogger.verbose(32768L, "  DensityDpi from DisplayMetrics: " + densityDpiStr);
	}

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the session and everything around it. The order matters: the session must exist
		// before uiComponents and the extension observers, the layout factory needs the components
		// and the view controller, and sessionHandler.start runs near the end, once all wiring is
		// done.
		super.onCreate(savedInstanceState);
		SplashScreenHelper.prepare(this);
		Intent launchIntent = getIntent();

		// A shared session is used only when the app is embedded, shared sessions are enabled and
		// the launch intent carries a sessionID; otherwise a new Session and handler are created
		// for this activity.
		sharedSession = ActivityHelper.isEmbedded(this) && CasUtils.isSharedSessionEnabled() && launchIntent.hasExtra("sessionID");

		if (!sharedSession)
		{
			AppGlobals globals = AppGlobals.getInstance();

			globals.setApplication(getApplication());
			globals.setContext(getApplicationContext());
			SessionRegistry sessionRegistry = SessionRegistry.getInstance();
			session = new Session();
			SessionInitializer initializer = new SessionInitializer(globals, getApplicationContext());
			sessionHandler = createSessionHandler(initializer, sessionRegistry, getApplicationContext(), session, launchIntent);
		}
		else
		{
			// The shared path assumes the registry holds a session for this id; the handler is
			// then taken from that session's info instead of being created.
			sessionId = launchIntent.getStringExtra("sessionID");
			session = SessionRegistry.getInstance().getSession(sessionId);
			// Unwrap the forwarded intent and use it as the activity's intent
			if (launchIntent.hasExtra(Intent.EXTRA_INTENT))
			{
				launchIntent = (Intent) launchIntent.getParcelableExtra(Intent.EXTRA_INTENT);
				setIntent(launchIntent);
			}
			sessionHandler = session.getInfo().getSessionHandler();
		}

		// The session must be given to uiComponents before the command queue, runnables and
		// connection monitor are read from it.
		uiComponents.setSession(session);
		commandQueue = uiComponents.getCommandQueue();
		initRunnable = uiComponents.getInitRunnable();
		finishRunnable = uiComponents.getFinishRunnable();
		connectionMonitor = uiComponents.getConnectionMonitor();

		// A headless session gets a null activity on its presenter, so it has no activity to show
		// UI through.
		if (session.getInfo().isHeadless())
		{
			session.getUi().getPresenter().setActivity((Activity) null);
		}
		else
		{
			session.getUi().getPresenter().setActivity(this);
		}

		// With VC initializers, MRVC is registered here directly. Without them, the callback host
		// arrives later as extension 1 and is given its orientation callback and activated inside
		// the observer.
		if (session.getInfo().getSessionHandler().usesVcInitializers())
		{
			ResultCallbacks.OrientationCallback uiOrientationCallback = new ResultCallbacks.OrientationCallback()
			{
				@Override
				public void setOrientation(int requestedOrientation)
				{
					ReceiverViewActivity.this.self.setRequestedOrientation(requestedOrientation);
				}
			};

			mrvcInitializer.registerMRVCForInstance(session, uiOrientationCallback);

			mrvcCallbackHost = mrvcInitializer.getMrvcCallbackHost();
		}
		else
		{
			session.getExtensions().observe(1, (key, extension) -> {
				mrvcCallbackHost = (ResultCallbacks) extension;

				mrvcCallbackHost.setOrientationCallback(requestedOrientation -> self.setRequestedOrientation(requestedOrientation));

				mrvcCallbackHost.activate();
			});

			mrvcInitializer.setMRVCCallbackHost(mrvcCallbackHost);

		}

		// displayHost is assigned only by this observer; the mobile-friendly branch further down
		// dereferences it.
		session.getExtensions().observe(0, (key, extension) -> this.displayHost = (DisplayHost) extension);

		// Registering with the Application makes the lifecycle callbacks above fire for every
		// activity of the app; trackActivity then puts this activity's state under tracking.
		getApplication().registerActivityLifecycleCallbacks(this);

		trackActivity(this);

		displayMode = session.getInfo().getDisplayMode();

		uiComponents.setDisplayMode(displayMode);

		uiComponents.initialize();

		// Embedded launches request no title bar, full screen and layout in screen;
		// requestWindowFeature has to run before setContentView, which comes later.
		if (ActivityHelper.isEmbedded(this))
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

		}

		ActivityTracker.getInstance().setCurrentActivity(this);

		// Set before the session listener is installed, so the listener can finish the activity on
		// the UI thread when a session event arrives.
		self = this;
		// Finish the activity on the UI thread once the session ends
		session.setSessionListener((SessionListener) event -> {
			self.runOnUiThread(() -> self.finish());
		});

		inMultiWindow = isInMultiWindowMode();

		VideoMixingOverlayService.setActivity(self);

		ReceiverConfigFile.StatsDisplay twStatsDisplay = AppSettings.getInstance().getTwStatsDisplay();
		TraceLogger.info(128L, "TW Stats display is configured to " + AppSettings.getInstance().getTwStatsDisplay());
		ReceiverConfigFile.StatsDisplay openGlStatsDisplay = AppSettings.getInstance().getGlStatsDisplay();
		TraceLogger.info(128L, "OpenGl Stats display is configured to " + AppSettings.getInstance().getGlStatsDisplay());
		TwStatsOverlay twStats = null;
		// Off gives no overlay; any other setting builds one, with Permanent choosing the
		// permanent display mode.
		if (twStatsDisplay == ReceiverConfigFile.StatsDisplay.Off)
		{
			twStats = null;
		}
		else
		{
			twStats = new TwStatsOverlay(this,AppSettings.getInstance().getStatsPosition(),
					AppSettings.getInstance().getStatsInterval(),AppSettings.getInstance().getTwStatsDisplay() == ReceiverConfigFile.StatsDisplay.Permanent);
		}
		GlStatsOverlay openGlStats = null;
		if(openGlStatsDisplay == ReceiverConfigFile.StatsDisplay.Off)
		{
			openGlStats = null;
		}
		else
		{
			openGlStats = new GlStatsOverlay(this,AppSettings.getInstance().getStatsPosition(),
					AppSettings.getInstance().getStatsInterval(),AppSettings.getInstance().getGlStatsDisplay() == ReceiverConfigFile.StatsDisplay.Permanent);
		}
		session.setStatsOverlays(twStats, openGlStats);

		// Lets code holding SessionEndRegistry end the session and finish this activity; onDestroy
		// unregisters it.
		sessionEndCallback = new SessionEndCallback()
		{
			@Override
			public int run()
			{
				endSession();
				finish();
				return 0;
			}
		};
		SessionEndRegistry.getInstance().register(sessionEndCallback);

		java.lang.Thread thread = new java.lang.Thread(new java.lang.Runnable()
		{
			@Override
			public void run()
			{
				Intent intent = getIntent();
				SessionManager manager = getSessionManager();
				if (manager.handleIntent(ActivityTracker.getInstance().getCurrentActivity(), intent))
				{
					Log.setShouldObfuscate(FeatureFlags.getInstance()
							.isEnabled(getString(R.string.rfandroid_5244_integrate_ctxsecurelogger), true));
				}
			}
		});
		thread.start();

		// When the setting is on, onCreate blocks here until a debugger attaches.
		if (AppSettings.getInstance().shouldWaitForDebugger())
		{
			Log.w(TAG, "Waiting for debugger...");
			Debug.waitForDebugger();
		}

		final boolean hardwareAcceleration = AppSettings.getInstance().isHardwareAccelerated();

		if (hardwareAcceleration)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		}

		TraceLogger.logSettings("HDXSDK", "ReceiverViewActivity", AppSettings.getInstance());
		ClientConfig.apply(AppSettings.getInstance().getClientConfig());

		recordMountedDrives();

		final ReadableICAProfile profile = session.getInfo().getProfile();

		// The launch intent's screen capture value is the default, and the profile's
		// AppProtectionScreenCapture entry overrides it. The result is applied now and again in
		// every onResume.
		if (FeatureFlags.getInstance().isEnabled(getString(R.string.rfandroid_3887_screenblanking_feature), true))
		{
			screenCaptureDisabled = launchIntent.getBooleanExtra("DisabledScreenCapture", false);
			screenCaptureDisabled = ReadableICAProfile.ProfileReader.readBoolean(profile, "AppProtectionScreenCapture", screenCaptureDisabled);
			CasUtils.applyScreenCapturePolicy(this.getWindow(), screenCaptureDisabled);
		}

		// Hands the static sessionInfo, which recordMountedDrives filled just above, to the
		// session.
		session.getInfo().setSessionInfo(sessionInfo);

		PartnerServiceHelper.preparePartnerVirtualDriver(this, profile, session.getInfo());

		this.getWindow().setFormat(PixelFormat.RGBA_8888);

		initRunnable.run();

		ContextUtil.init(this);

		lastOrientation = SplashScreenHelper.getOrientation(this);

		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		if (savedInstanceState == null)
		{
			// first creation: take the size from the current display metrics
			int height = getResources().getDisplayMetrics().heightPixels;
			int width = getResources().getDisplayMetrics().widthPixels;
			// Example: a display reporting 2400x1080 at ROTATION_90 stores deviceWidth 1080 and
			// deviceHeight 2400, so the stored pair describes the natural orientation.
			if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
			{
				deviceWidth = height;
				deviceHeight = width;
			}
			else
			{
				deviceWidth = width;
				deviceHeight = height;
			}
		}
		else
		{
			// recreated: restore the saved size
			deviceWidth = savedInstanceState.getInt("DeviceWidth");
			deviceHeight = savedInstanceState.getInt("DeviceHeight");
		}

		boolean unikey = launchIntent.getBooleanExtra("IntentKeyUnikey", false);

		/* check extra MobileFriendly from intent first, if this is not set then
		 * use the application mobilefriendly flag */
		mobileFriendly = launchIntent.getBooleanExtra("MobileFriendly",
				launchIntent.getBooleanExtra("MobileFriendlyKey", false));

		// The value is also stored in the session info. Only when it is true is displayHost given
		// the flag.
		session.getInfo().setMobileFriendly(mobileFriendly);

		if (mobileFriendly)
		{
			displayHost.setFlag(16, true);
		}

		if (TraceLogger.isLoggable(4, 32768L))
		{
			TraceLogger.verbose(32768L, mobileFriendly
					? "ReceiverViewActivity.onCreate() - mobile friendly so setFitScreen(true)"
					: "ReceiverViewActivity.onCreate() - not mobile friendly so use profile FIT_TO_SCREEN");
		}

		// The AppIcon extra is optional; with no bytes, or bytes BitmapFactory cannot decode, icon
		// stays null.
		byte[] blob = launchIntent.getByteArrayExtra("AppIcon");
		Bitmap icon = null;
		if (blob != null)
		{
			icon = BitmapFactory.decodeByteArray(blob, 0, blob.length);
		}
		
		title = ReadableICAProfile.ProfileReader.readString(profile, "Title", "");

        ContextHolder.getInstance().setContext(getApplicationContext());

        windowDecor = WindowDecor.Factory.create(ReceiverViewActivity.this.getWindow().getDecorView());

        final GestureState gestureState = new GestureState();

        // The input callback does not call the router directly; it posts each value to the
        // handler, so inputRouter.setFlag runs on the handler's thread.
        viewController = new ViewControllerImpl(this, profile, inputRouter, gestureState,
                input -> handler.post(() -> inputRouter.setFlag(536870912, input)));

        MediaRouter mediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
		// The soft keyboard supplier below reports the keyboard panel's height only while it is
		// visible, and 0 otherwise.
		uiComponents.setup(profile, getWindowManager(), gestureState,
                this.hardwareKeyboardCheck, this.multiWindowCheck, this, () -> {
                    // height of the visible soft keyboard panel, or 0
                    final RelativeLayout softKeyPanel = (RelativeLayout) findViewById(R.id.citrixkeyboard);

                    int softKey_Height = 0;
                    if (softKeyPanel != null && softKeyPanel.getVisibility() == View.VISIBLE)
                    {
                        softKey_Height = softKeyPanel.getHeight();
                    }

                    return softKey_Height;
                }, handler, mediaRouter, (DisplayManager) getSystemService(Context.DISPLAY_SERVICE));

        SoftInputState softInputState = new SoftInputState();

        // Built only after uiComponents.setup, because the factory takes the overlay host and
        // session size calculator from the components.
        layoutFactory = createLayoutFactory(hardwareAcceleration,unikey,icon,
                layoutInflater,profile,viewController,gestureState,
                uiComponents.getOverlayHost(),uiComponents.getSessionSizeCalculator(),softInputState,twStats,openGlStats);

		setContentView(layoutFactory.apply(ActivityHelper.isPresentationMode(this)));
		
		// The orientation mode is read from the profile's DELAY_PRIMARY entry and passed to
		// applyOrientation.
		applyOrientation(this, handler, ReadableICAProfile.ProfileReader.readInt(profile, ProfileKey.DELAY_PRIMARY, 10, 0));
		
		String appNameStr = launchIntent.getStringExtra("AppName");
		{
			// SSLEnable is looked up first under its plain key, then under the user WFClient key,
			// and is false if neither exists.
			Boolean sslEnable = ReadableICAProfile.ProfileReader.readOptionalBoolean(profile, "SSLEnable");
			if (sslEnable == null)
			{
				sslEnable = ReadableICAProfile.ProfileReader.readOptionalBoolean(profile, ReadableICAProfile.ProfileReader.buildKey("user", "WFClient", "SSLEnable"));
				if (sslEnable == null)
				{
					sslEnable = false;
				}
			}

            // The permission handler comes either from the sensor VC initializer or from a new
            // ResultDialog, which is registered as extension 2 and attached to the session. The
            // dialog names the app from the AppName extra or a default string.
            if (sessionHandler.usesVcInitializers())
            {
            	sensInitializer = new SensVCInitializer(handler, sessionHandler);

                sensInitializer.initSensVC(getApplicationContext(), session);
                permissionHandler = sensInitializer.getSensVcCallbackHost();
            }
            else
            {
                permissionHandler = new ResultDialog(getApplicationContext(), handler, sslEnable, appNameStr == null ? getText(R.string.permissionThisApplication).toString() : appNameStr);
                session.getExtensions().register(2, permissionHandler);
                permissionHandler.attach(session);
            }
		}

		orientationListener = new OrientationListenerImpl(ReceiverViewActivity.this, this, SENSOR_DELAY_NORMAL);
		orientationListener.enable();

		TraceLogger.verbose(32768L, "ReceiverViewActivity.onCreate() - initial configuration: ");
		logConfiguration(getResources().getConfiguration());

		// These launch values must be set before sendCasLaunchEvent, which reads them through
		// isCasEnabled and getSrId.
		casEnabled = launchIntent.getBooleanExtra("isCasEnabledStore", false);
		srId = launchIntent.getStringExtra("IntentKeySrId");
		CasEventHandlerHDX.setIsWebICAFlow(profile, srId, this);
		/**
		 * Generate launch event
		 **/
		if (FeatureFlags.getInstance().isEnabled(getString(R.string.rfandroid_analytics_ws), true))
		{
			sendCasLaunchEvent(profile);
		}
        lastConfiguration = new Configuration(getResources().getConfiguration());
        // Claiming no keyboard in the snapshot makes the first configuration change that reports a
        // keyboard show up as a keyboard diff.
        lastConfiguration.keyboard = Configuration.KEYBOARD_NOKEYS;

		bluetoothKeyboardFix = FeatureFlags.getInstance().isEnabled(getString(R.string.rfandroid_bt_keyboard_fix), false);
		// Example: with the flag on, the fix is true, the default passed is false, and a profile
		// setting WfAndroidImmersiveMode=true turns the fix off. With the flag off, the default is
		// true, and a profile setting false turns the fix on.
		bluetoothKeyboardFix = !ReadableICAProfile.ProfileReader.readBoolean(profile, "WfAndroidImmersiveMode", !bluetoothKeyboardFix);

		// The desktop-mode orientation helper is created here and in onResume, and disabled in
		// onPause.
		if (ActivityHelper.isDesktopMode(lastConfiguration))
		{
			orientationHelper = new OrientationHelper(DeviceInfo.of(this),
					this.buildComponentName());
			orientationHelper.enable();
		}

		// Session type analytics are reported only when the launch intent names a resource type.
		resourceType = launchIntent.getStringExtra("IcaResourceType");
		if (resourceType != null)
		{
			Log.i(TAG, "OnCreate: Session type- " + resourceType);
			reportSessionType();
			AnalyticsTracker.getInstance().setSessionDetails(null);
			AnalyticsTracker.getInstance().send();
		}
		
		// Starts the session handler only after the layout, permission handling, analytics and
		// configuration state are all in place.
		sessionHandler.start();

		CasUtils.initialize(this);

		// The media receiver is registered only when CAS media tracking is on;
		// registerMediaReceiver records whether it worked.
		if (CasUtils.shouldTrackMedia())
		{
			registerMediaReceiver();
		}
		audioV2Enabled = FeatureFlags.getInstance().isEnabled("rfandroid-258-AudioV2", true);
		AnalyticsTracker.getInstance().trackEvent("Security", "Screen_Capture", screenCaptureDisabled ? "OFF" : "ON");
	}

	/**
	 * Registers the mobile device controller either through the initializer or through the callback host.
	 */
	void initMobileDeviceController(boolean useInitializer, UiComponents components, MRVCInitializer initializer,
			ResultCallbacks callbackHost, Handler handler, int screenId, InputViewHost inputViewHost,
			ISoftKeyboard keyboard, boolean managedKeyboard, ReadableICAProfile profile, TraceLogger.Tracer tracer,
			ControllerHolder controllerHolder)
	{
		// With initializers the components register MRVC; otherwise a controller is built from the
		// callback host, wrapped with logging through the tracer, and stored in the holder. Its
		// device type, mode and orientation values come from the profile.
		if (useInitializer)
		{
			components.registerMrvc(initializer);
		}
		else
		{
			controllerHolder.setController(IMobileDeviceController.Impl.wrapWithLogging(callbackHost.createController(handler,
					screenId, inputViewHost, keyboard,
					initializer.getSoftKeyboardStateToMRVCKeyboardFlagsConverter(), initializer.getMrvcOnBindCommit(),
					managedKeyboard,
					ReadableICAProfile.ProfileReader.readInt(profile, ProfileKey.MOBILE_DEVICE_TYPE, 10, 0),
					ReadableICAProfile.ProfileReader.readInt(profile, ProfileKey.MOBILE_DEVICE_MODE, 10, 0),
					ReadableICAProfile.ProfileReader.readInt(profile, ProfileKey.DELAY_PRIMARY, 10, 0)), tracer));
		}
	}

	private int displayMode;

	private ViewController viewController;

	@Override
	protected void onDestroy()
	{
		// Releases components, stops casting if a hub cast manager exists, and tears down
		// callbacks and the orientation listener. A shared session is then removed from the
		// registry, while a non-shared one ends the whole process through System.exit(0).
		super.onDestroy();
        uiComponents.release();
		if (FeatureFlags.getInstance().isEnabled("rfandroid_workspace_hub", true) && HdxCastManager.Registry.hasInstance())
		{
			HdxCastManager.Registry.getInstance().setCasting(false);
		}

		SessionEndRegistry.getInstance().unregister(sessionEndCallback);

		orientationListener.disable();
		// finishRunnable runs only when onCreate got as far as taking the command queue.
		if (commandQueue != null)
		{
			finishRunnable.run();
		}
		// Guarded because unregistering a receiver that was never registered throws
		// IllegalArgumentException.
		if (isReceiverRegistered())
		{
			unregisterReceiver(mediaReceiver);
		}
		ActivityHelper.release(this);

		Thread.dumpStack();

		Log.d(TAG, "onDestroy exiting");
		if (sharedSession)
		{
			SessionRegistry.getInstance().removeSession(sessionId);
		}
		else
		{
			System.exit(0);
		}
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);

		// Stored for multiWindowCheck; the window decor is reapplied only when leaving
		// multi-window mode.
		inMultiWindow = isInMultiWindowMode;

		if (!isInMultiWindowMode) {
			windowDecor.update(hardwareKeyboardCheck.getAsBoolean());
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The helper is disabled only while the last configuration is in desktop mode, matching
		// the condition under which onResume creates it.
		if (ActivityHelper.isDesktopMode(lastConfiguration))
		{
			orientationHelper.disable();
		}

		viewController.pause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The screen capture policy is reapplied on each resume, and this activity is marked as
		// the current one again.
		CasUtils.applyScreenCapturePolicy(this.getWindow(), screenCaptureDisabled);
		resumed = true;
		ActivityTracker.getInstance().setCurrentActivity(this);

		if (ActivityHelper.isDesktopMode(lastConfiguration))
		{
			// A new helper is built and enabled on each resume in desktop mode.
			orientationHelper = new OrientationHelper(DeviceInfo.of(this),
					this.buildComponentName());
			orientationHelper.enable();
		}

		viewController.resume();

		statusTracker.refresh();

	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the natural-orientation device size so a recreated activity keeps it instead of
        // measuring again.
        saveDeviceSize(outState);
    }

	@Override
	public void onStop()
	{
		super.onStop();
		// Clearing resumed here, not in onPause, keeps it true while the activity is paused but
		// still visible.
		resumed = false;
		viewController.stop();
	}

	/**
	 * Casts a session to the receiver at the specified IP.
	 */
	private void castSessionToHub(final String ipAddress)
	{
		// A null address is logged and ignored.
		if (ipAddress == null)
		{
			Log.e(TAG, "castSessionToHub.can't get ip address of hub");
			return;
		}

		Log.i(TAG, "cast Session to:" + ipAddress);
		
		HdxCastManager intance = HdxCastManager.Registry.forAddress(ipAddress);

		// do not support cast non-ica session
		WinstationDriver driverSdk = session.getEngine().getWinstationDriver();
		// Only ICA30 winstation drivers can be cast; for any other driver this returns without
		// casting.
		if (!(driverSdk instanceof ICA30WinstationDriver)) {
			return;
		}
		ICA30WinstationDriver driver = (ICA30WinstationDriver) driverSdk;
		DriverCallback driverCallback = new DriverCallback(this, driver);

		// The cast is started through the manager registered for this address, with callbacks for
		// the hub and the driver.
		intance.castSession(new HubCallback(this), driverCallback, self, 0);
	}
}
