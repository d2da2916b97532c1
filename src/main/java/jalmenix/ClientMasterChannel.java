/*
 * Keeps one client-side binder connection to a remote process-callback service and tracks it
 * through three states. The constructor wraps bindingCallback into serviceConnection. On connect,
 * the binder becomes an IProcessCallback, is registered in callbackList so its death is reported,
 * is handed to the listener, and is published into slot 0 of serviceCallbacks. Death of that
 * callback, or a direct call to cleanup, unbinds if still connected, clears the cached service and
 * resets the slot. getService returns the cached proxy or, on request, fills it through
 * handleConnection while holding the slot's monitor.
 */
package jalmenix;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteCallbackList;

import app.remote.BinderHelper;
import app.session2.LaunchSlot;

import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.util.LogFacade;

import ipc.IProcessCallback;
import callbacks.BindingListener;
import callbacks.DeathCallback;

import servicehelper.SessionManagerUtil;

public class ClientMasterChannel {

	/**
	 * Set by onServiceConnected and handleConnection, and cleared by disconnect, binding death and
	 * cleanup; getService reads it without a lock.
	 */
	IProcessCallback service;

	private  final  String  tag = "SMClientMasterChannel";
	/**
	 * Used only in log messages in this class.
	 */
	long smClientId;
	/**
	 * Always refers to this instance; getSelf returns it so the anonymous death callbacks can
	 * reach cleanup.
	 */
	private ClientMasterChannel self = this;

	/**
	 * Idle at start and after cleanup, connected after onServiceConnected, disconnected after
	 * onServiceDisconnected or onBindingDied; cleanup unbinds only when the state is neither idle
	 * nor disconnected.
	 */
	static  int  STATE_IDLE = 1;
	static  int  STATE_CONNECTED= 3;
	static  int  STATE_DISCONNECTED= 4;

	protected ServiceConnection serviceConnection;
	protected int state = STATE_IDLE;
	ChannelListener listener;
	/**
	 * Receives the service proxy at index 0 and is reset by cleanup; getService also uses it as
	 * the lock for initialisation.
	 */
	LaunchSlot serviceCallbacks= new LaunchSlot();

	/**
	 * Both death overrides call super and then forward to deathCallbacks. The platform's default
	 * two-argument super calls the one-argument form, so one death runs cleanup twice, and the
	 * second run finds the state idle and only logs.
	 */
	RemoteCallbackList callbackList= new RemoteCallbackList() {
		public void onCallbackDied(IInterface p1)
		{
			handleCallbackDied((IProcessCallback)p1);
		}
		public void onCallbackDied(IInterface p1, Object p2)
		{
			handleCallbackDied((IProcessCallback)p1, p2);
		}
		public void handleCallbackDied(IProcessCallback p1)
		{	super.onCallbackDied(p1);
			deathCallbacks.onCallbackDied(p1);
		}
		public void handleCallbackDied(IProcessCallback p1, Object p2)
		{	super.onCallbackDied(p1, p2);
			deathCallbacks.onCallbackDied(p1, p2);
		}

	};

	/**
	 * The one-argument form only cleans up; the two-argument form first tells the listener, if one
	 * is set, that the channel is gone.
	 */
	protected DeathCallback deathCallbacks = new DeathCallback() {
		public void onCallbackDied(Object p1)
		{
			LogFacade.logVerbose(tag,"onCallbackDied: Service closed smCientId:"+ smClientId);

			getSelf(ClientMasterChannel.this).cleanup();

		}
		public void onCallbackDied(Object p1, Object p2)
		{
			LogFacade.logVerbose(tag,"onCallbackDied: Service closed  smCientId:"+ smClientId);
			ChannelListener lst = listener;
			if (lst!=null) lst.onDisconnected();
			getSelf(ClientMasterChannel.this).cleanup();
		}
	};

	private static ClientMasterChannel getSelf(ClientMasterChannel channel) {
		return channel.self;
	}



	/**
	 * After this runs, getService(true) must go through handleConnection again, because service is
	 * null and the slot is reset.
	 */
	public  void  cleanup() {

		SessionManager  smInstance=SessionManager.getInstance();
		// Unbinding from the application context only while connected prevents a second unbind
		// after a disconnect or an earlier cleanup.
		if (state!=STATE_IDLE && state!=STATE_DISCONNECTED) {
			LogFacade.logVerbose(tag,"cleanup:closing Service smClientId :"+ smClientId);
			SessionManagerUtil.unbindService(smInstance.getApplication(), serviceConnection);
		} else {
			LogFacade.logVerbose(tag,"cleanup:  service already closed smClientId: "+ smClientId);
		}
		service=null;
		state=STATE_IDLE;
		serviceCallbacks.reset();
	}


	/**
	 * Fast path: a non-null cached proxy is returned at once; with initialize false a missing
	 * proxy yields null rather than triggering a connection.
	 */
	public   IProcessCallback getService(boolean initialize) {
		IProcessCallback ret = service;
		if (ret!=null) return  ret;

		if (!initialize){
			return null;
		}
		// Holding the slot's monitor lets only one caller run handleConnection at a time; service
		// is read again afterwards because that call may have filled it.
		synchronized (serviceCallbacks) {

			handleConnection(serviceCallbacks);

		}
		ret=service;

		return ret;
	}



	/**
	 * Fills service only when it is still null, then publishes it at the same slot index
	 * onServiceConnected uses.
	 */
	protected void handleConnection(LaunchSlot params) {
		LogFacade.logVerbose(tag,"Handling ServiceConnectionCallback");

		if (service==null) {
			service=(IProcessCallback)BinderHelper.toBinder(0,null);
		}
		params.publish(0, service);

	}
	/**
	 * onServiceReady comes from onServiceConnected; onDisconnected comes from
	 * onServiceDisconnected and from the two-argument death path.
	 */
	public interface ChannelListener {
		void onServiceReady(IProcessCallback service);
		void onDisconnected();

	}


	public void setListener(ChannelListener listener) {
		this.listener=listener;
	}

	/**
	 * Field initialisers run before the constructor body, so this callback exists when the
	 * constructor builds serviceConnection from it.
	 */
	public BindingListener bindingCallback= new  BindingListener() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			LogFacade.logVerbose(tag,"onServiceConnected smClientId: start"+ smClientId);

			ClientMasterChannel.this.service=IProcessCallback.ProcessCallbackStub.asInterface(service);

			// Registration is what routes the remote side's death to callbackList and on to
			// cleanup.
			callbackList.register(ClientMasterChannel.this.service);

			ChannelListener lst = ClientMasterChannel.this.listener;
			// The listener is used here without a null check, so setListener must be called before
			// the connection arrives.
			lst.onServiceReady(ClientMasterChannel.this.service);
			// The state changes to connected only after the listener returns, and the proxy is
			// then published to waiters on the slot.
			state=STATE_CONNECTED;
			ClientMasterChannel.this.serviceCallbacks.publish(0, ClientMasterChannel.this.service);

			LogFacade.logVerbose(tag,"onServiceConnected smClientId:"+ smClientId);
		}

		// Does not unbind or reset the slot; a later cleanup sees the disconnected state and skips
		// the unbind.
		public void onServiceDisconnected(ComponentName name) {
			LogFacade.logVerbose(tag,"onServiceDisconnected smClientId:"+ smClientId);

			state=STATE_DISCONNECTED;
			ChannelListener lst = ClientMasterChannel.this.listener;
			if (lst!=null) lst.onDisconnected();

			ClientMasterChannel.this.service=null;
		}
		// Unlike a disconnect, this path does not notify the listener.
		public  void  onBindingDied(ComponentName name) {
			LogFacade.logVerbose(tag,"onBindingDied smClientId: "+ smClientId);
			state=STATE_DISCONNECTED;
			ClientMasterChannel.this.service=null;
		}

		// Only logs; the state and service are left as they were.
		public  void  onNullBinding(ComponentName name) {
			LogFacade.logVerbose(tag,"onNullBinding smClientId: "+ smClientId);
		}
	};

	public ClientMasterChannel() {
		serviceConnection = SessionManagerUtil.createServiceConnection(bindingCallback);
	}

	public void setSmClientId(long smClientId) {
		this.smClientId = smClientId;
	}
}
