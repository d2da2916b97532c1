/*
 * Runs an Android VPN session that fetches a gateway configuration, builds the tunnel interface
 * and starts a packet pipeline over it. onStartCommand reads the connection extras and queues run
 * on a single-thread executor. run resolves the gateway, gets the config from the network or a
 * saved file, sets routes, addresses and DNS, then wires and activates the pipeline stages. The
 * outcome goes back to the caller's Messenger as an integer code, and that caller can later send
 * control codes through IncomingMessageHandler. shutDown tears the stages down, and the static
 * vpnService reference is set in run and cleared in shutDown.
 */
package com.pelvaro.vpn.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.vpn.appdetector.AllowedApp;
import com.pelvaro.vpn.appdetector.Appdetector;
import com.pelvaro.vpn.commandprocessor.Adapter;
import com.pelvaro.vpn.config.ConfigEventHandler;
import com.pelvaro.vpn.config.VPNConfigCommandV16;
import com.pelvaro.vpn.http.ConnectionFactory;
import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.mux.MuxHeader;
import com.pelvaro.vpn.mux.UDPSend;
import com.pelvaro.vpn.stackdriver.ConfigDataConnection;
import com.pelvaro.vpn.stackdriver.ConnectionStack;
import com.pelvaro.vpn.tcphandler.TcpHandler;
import com.pelvaro.vpn.tcphandler.TcpListener;
import com.pelvaro.vpn.util.ConnectivityReceiver;
import com.pelvaro.vpn.util.FileUtils;
import com.pelvaro.vpn.util.RouteHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.SSLException;

public class CitrixVpnService extends VpnService implements Runnable
{

	/**
	 * Integer form of the virtual DNS address added in run, or 0 when split DNS is 1.
	 */
	public static int dnsip;

	/**
	 * Tunnel address: the intranet IP from the config, or a free address from getFreeIp.
	 */
	public static InetAddress iip = null;

	private static final ConnectionFactory factory = new ConnectionFactory();

	/**
	 * Only stores each pending connect attempt; attempts run one at a time.
	 */
	private static final String TAG = null;

	private ArrayList<String> mAllowedList=null;

	private AllowedApp mAllowedApp=null;

	private PendingIntent mConfigureIntent;

	private ParcelFileDescriptor mInterface = null;

	private RealDnsListUpdater dnsUpdater;

	private static final String MAX_IP = "255.255.255.255";

	private int mProfileId;
	private String mServerPort;
	private String mServerAddress;
	private String mGatewayIP;
	private String mCookie;
	private String mUserAgent;

	Messenger m_ReceiverMessenger;
	final Messenger m_VpnMessenger = new Messenger(new IncomingMessageHandler());

	private String mPathSuffix;

	/**
	 * Last address handed out by getFreeIp; each call increments it before checking it.
	 */
	private InetAddress mfreeIp = null;

	protected ExecutorService exec = Executors
					.newFixedThreadPool(1);

	private PacketProducer producer = null;

	private Appdetector appDetector = null;

	private UDPSend udph = null;

	private MuxHeader mux = null;

	private TcpHandler tcphandler = null;

	private PacketWriter packetWriter = null;

	private TcpListener listener = null;

	/**
	 * If the native library fails to load, the error is only logged and the class still loads.
	 */
	static
	{
		try
		{
			System.loadLibrary("jniinterface");
		}
		catch (UnsatisfiedLinkError ule)
		{
			Log.d("", ule.toString());
		}
	}

	private static CitrixVpnService vpnService = null;

	public static final CitrixVpnService getInstance()
	{
		return vpnService;
	}

	public Builder getBuilder()
	{
		return (new Builder());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int s)
	{
		Log.d("vpn", "onStartCommand called");
		try
		{
			VpnLogger.setup();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		// START_STICKY is returned even for a null intent, but nothing is queued.
		if (intent == null)
		{
			Log.e("vpn", "null intent received, exiting from onStartCommand");
		}
		else
		{
			mServerAddress = intent.getStringExtra("ADDRESS");
			mServerPort = intent.getStringExtra("PORT");
			mCookie = intent.getStringExtra("COOKIE");
			mUserAgent = intent.getStringExtra("USERAGENT");
			m_ReceiverMessenger = intent.getParcelableExtra("MESSENGER");
			if (m_ReceiverMessenger == null)
				Log.e(TAG, "m_ReceiverMessenger is null");
			mPathSuffix = intent.getStringExtra("VPN_CONFIG_FILE_PATH");
			mProfileId = intent.getIntExtra("PROFILE_ID", -1);
			mAllowedList = intent.getStringArrayListExtra("ALLOWED_APP_LIST");
			if(mAllowedList==null)
			{
				Log.e(TAG, "Allowed app list is null cannot continue");
				disconnectVPN(7007);
			}
			else
			{
				try
				{
					mfreeIp = InetAddress.getByName("169.254.1.0");
				}
				catch (UnknownHostException e)
				{
					e.printStackTrace();
				}
				if (!TextUtils.isEmpty(mServerAddress))
				{
					if (mServerAddress.startsWith("https"))
					{
						mScheme = "https";
						mServerAddress = mServerAddress.substring(8,
										mServerAddress.length());
					}
					else
					{
						mScheme = "http";
						mServerAddress = mServerAddress.substring(7,
										mServerAddress.length());
					}
				}
				// Connecting runs on the executor, off the thread that called onStartCommand.
				try
				{
					exec.submit(this);
				}
				catch (RejectedExecutionException e)
				{
					Log.e("Vpn", "Caught  RejectedExecutionException");
					e.printStackTrace();
					disconnectVPN(7008);
				}
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		Log.d("Vpn", "Ondestroy called");

		shutDown();

		exec.shutdownNow();
	}

	private String mScheme;

	@Override
	public synchronized void run()
	{
		// The finally block reports msgToSend unless this is cleared; an unchecked exception
		// leaves the default 7008.
		boolean bSendMessage = true;
		int msgToSend = 7008;
		try
		{
			vpnService = this;
			if (TextUtils.isEmpty(mCookie))
			{
				Log.e("Vpn", "mCookie is null ");
				msgToSend = 7007;
				return;
			}

			if (TextUtils.isEmpty(mServerPort))
			{
				Log.e("Vpn", "mServerPort");
				msgToSend = 7007;
				return;
			}
			try
			{
				mGatewayIP = InetAddress.getByName(mServerAddress).getHostAddress();
			}
			catch (UnknownHostException e1)
			{
				e1.printStackTrace();
				msgToSend = 7004;
				return;
			}

			ConnectionParameters connParams = new ConnectionParameters(mGatewayIP,
							mServerAddress, mServerPort, mScheme, mCookie, mUserAgent);

			VPNConfigCommandV16 configCmd;

			byte[] config = null;
			ConfigEventHandler confighandler = new ConfigEventHandler();
			try
			{

				Log.d("vpn", "fetching /cfg");
				ConfigDataConnection configDataConnection = new ConfigDataConnection(factory,
								connParams, confighandler);
				configDataConnection.connect();
				configDataConnection.getCfg();
				Log.d("vpn", "/cfg returned 200");
				config = confighandler.getContent();
			}
			catch (SSLException e)
			{
				Log.d("vpn", "SSLException caught");
				msgToSend = 7005;
				return;
			}
			catch (IOException ie)
			{
				// on a 403 from the gateway fall back to the locally saved config
				Log.d("vpn", "config fetch from network failed");
				String s = ie.getMessage();
				// A 401 returns with no message and no disconnect, since bSendMessage is false.
				if (s.contains("401"))
				{
					bSendMessage = false;
					Log.d("vpn", "Cookies are invalid. Message already sent so not sending again");
					return;
				}
				// Only a 403 loads the saved file; other IO errors keep config null and end with
				// 7002.
				if (s.contains("403"))
				{
					config = FileUtils.read(this, mPathSuffix, mServerAddress, mProfileId);

				}
				if (config == null)
				{
					Log.d("vpn", "There is no valid config. Exiting vpn");
					msgToSend = 7002;
					return;
				}
				Log.d("vpn", "loaded the saved config from local file");
			}
			configCmd = new VPNConfigCommandV16(config, mGatewayIP);

			if (!configCmd.initConfig())
			{
				// failed to parse the config
				Log.e("VPNConfig", "Failed to parse config");
				// A saved config that fails to parse is deleted so it is not reused.
				FileUtils.delete(this, mPathSuffix, mServerAddress, mProfileId);
				msgToSend = 7002;
				return;
			}

			// Only a config that parsed is saved for later fallback.
			FileUtils.write(this, mPathSuffix, mServerAddress, mProfileId, config);
			VpnLogger.setLevel(configCmd.getDebugLogLevel());
			Builder builder = new Builder();
			List<String> routes = configCmd.getRoutesList();

			if (configCmd.isSplitTunnelOn() && routes.size() == 0)
			{
				Log.e("VPNConfig", "Split tunnel is On and no intranet app configured.");
				msgToSend = 7003;
				return;
			}
			if (routes.size() == 0)
			{
				long gatewayIPlong = RouteHelper.ipToLong(mGatewayIP);
				long maxIPlong = RouteHelper.ipToLong(MAX_IP);
				configCmd.addRoute(RouteHelper.ipRangeToCIDRList(0, gatewayIPlong - 1));
				configCmd.addRoute(RouteHelper.ipRangeToCIDRList(gatewayIPlong + 1, maxIPlong));
				routes = configCmd.getRoutesList();

			}

			Iterator<String> itr = routes.iterator();
			String[] splits;
			while (itr.hasNext())
			{
				String item = itr.next();
				splits = item.split("/");
				try
				{
					builder.addRoute(splits[0], splits.length < 2 ? 0 : Integer.parseInt(splits[1]));
				}
				catch (IllegalArgumentException e)
				{
					Log.d(TAG, "illegal route " + item);
				}
			}
			builder.setMtu(1500);
			iip = configCmd.getClientIntranetIp();
			String tunIp;
			if (iip != null && !iip.isAnyLocalAddress())
			{
				tunIp = iip.getHostAddress();
				builder.addAddress(iip, 32);
			}
			else
			{
				InetAddress intip = getFreeIp();
				tunIp = intip.getHostAddress();
				builder.addAddress(intip, 32);
				iip = intip;
			}
			int tunIpInt = (int) RouteHelper.ipToLong(tunIp);
			dnsip = 0;
			if (configCmd.getSplitDns() != 1)
			{
				InetAddress dnsServer = getFreeIp();
				builder.addDnsServer(dnsServer);
				builder.addRoute(dnsServer, 32);
				dnsip = (int) RouteHelper.ipToLong(dnsServer.getHostAddress());
			}
			try
			{
				mInterface = builder.setSession(mServerAddress).setConfigureIntent(
								mConfigureIntent).establish();
			}
			catch (IllegalArgumentException e)
			{
				Log.d(TAG, "Could not create interface " + e.getLocalizedMessage());
			}
			catch (IllegalStateException e)
			{
				Log.d(TAG, "Could not create interface " + e.getLocalizedMessage());
			}
			catch (SecurityException e)
			{
				Log.d(TAG, "Could not create interface " + e.getLocalizedMessage());
			}

			// establish can also return null, so a null check covers both that case and the caught
			// exceptions.
			if (mInterface == null)
			{
				msgToSend = 7006;
				return;
			}

			dnsUpdater = new RealDnsListUpdater(getApplicationContext());

			TrafficPolicyEngine engine = new TrafficPolicyEngine(connParams,
							configCmd.getTruncateFixFlag(), configCmd.getSuffixList(),
							configCmd.getSplitDns());
			producer = new PacketProducer(mInterface);
			mAllowedApp = new AllowedApp(mAllowedList,getApplicationContext());
			appDetector = new Appdetector(engine,mAllowedApp);
			packetWriter = new PacketWriter(mInterface);
			Adapter appDetectorAdapter = new Adapter(appDetector);

			udph = new UDPSend(connParams, configCmd.getTruncateFixFlag());
			tcphandler = new TcpHandler(connParams);
			Adapter tcpHandlerAdapter = new Adapter(tcphandler);

			mux = new MuxHeader(tunIpInt, connParams);

			listener = new TcpListener(tunIp);

			try
			{
				ConnectionStack.Initialize();
			}
			catch (Exception e)
			{
				Log.d("vpn", "ConnectionStack Initialize error " + e.getMessage());
			}
			// The attach calls link the stages: producer to appDetector and tcphandler,
			// appDetector to udph and the TCP adapter, udph to mux, mux to packetWriter, and
			// tcphandler to packetWriter and the detector adapter. Activation follows only after
			// all links are set.
			Thread listenerthread = new Thread(listener);
			listenerthread.start();

			producer.attach1(appDetector);
			producer.attach2(tcphandler);

			appDetector.attach1(udph);
			appDetector.attach2(tcpHandlerAdapter);

			udph.attach1(mux);

			mux.attach1(packetWriter);

			tcphandler.attach1(packetWriter);
			tcphandler.attach2(appDetectorAdapter);

			producer.activate();
			appDetector.activate();
			udph.activate();
			packetWriter.activate();
			mux.activate();
			tcphandler.activate();
			ConnectivityReceiver.getInstance().registerReceiver(getApplicationContext());
			ConnectivityReceiver.getInstance().addObserver(dnsUpdater);
			msgToSend = 5001;
			return;
		}
		finally
		{
			if (bSendMessage)
			{
				if (5001 == msgToSend)
				{
					Log.d("vpn", "exiting run and vpn established");
					sendMessageToReceiver(5001);
				}
				else
				{
					Log.d("vpn", "exiting run and sending a disconnect message");
					disconnectVPN(msgToSend);
				}
			}
			else
				Log.d("vpn", "exiting run without sending a message");
		}
	}

	protected void shutDown()
	{
		// With no interface the stages were never built, so only the singleton is cleared. Because
		// mInterface is nulled below, a second call does nothing more.
		if (mInterface == null)
		{
			vpnService = null;
			return;
		}
		udph.shutDown();
		mux.shutDown();
		listener.shutDown();
		producer.shutDown();
		packetWriter.shutDown();

		try
		{
			ConnectionStack.shutDown();
		}
		catch (Exception e)
		{
			Log.d("vpn", "ConnectionStack shutdown error " + e.getMessage());
		}

		try
		{
			mInterface.close();
			mInterface = null;
		}
		catch (IOException exception)
		{

		}
		appDetector.shutDown();
		tcphandler.shutDown();
		ConnectivityReceiver.getInstance().deleteObservers();
		ConnectivityReceiver.getInstance().unregisterReceiver(getApplicationContext());
		// Sends 5002 only when a tunnel had been up.
		sendMessageToReceiver(5002);
		vpnService = null;
	}

	private void clearAppTable()
	{
		appDetector.clearTable();
	}

	/**
	 * Only 5001 carries m_VpnMessenger as replyTo, giving the receiver a channel for control
	 * codes.
	 */
	public synchronized void sendMessageToReceiver(int messageToSend)
	{
		Log.d(TAG, "sending msg to CR : " + messageToSend);
		if (m_ReceiverMessenger != null)
		{
			Message msg;
			try
			{
				msg = Message.obtain(null, messageToSend);
				if (5001 == messageToSend)
					msg.replyTo = m_VpnMessenger;
				m_ReceiverMessenger.send(msg);
			}
			catch (RemoteException e)
			{
				Log.e(TAG, "Receiver is dead");
				// Cleared before disconnectVPN(6001) so the 5002 sent by shutDown is only logged,
				// not sent again to a dead receiver.
				m_ReceiverMessenger = null;
				disconnectVPN(6001);
			}
		}
		else
		{
			Log.e(TAG, "m_ReceiverMessenger is null " + messageToSend);
		}
	}

	public InetAddress getFreeIp()
	{
		mfreeIp = RouteHelper.intToInet(RouteHelper.ipToLong(mfreeIp.getHostAddress()) + 1);
		while (true)
		{
			try
			{
				if (NetworkInterface.getByInetAddress(mfreeIp) != null)
				{
					mfreeIp = RouteHelper.intToInet(RouteHelper.ipToLong(mfreeIp.getHostAddress()) + 1);
				}
				else
					break;
			}
			catch (SocketException e)
			{
				e.printStackTrace();
			}
		}
		return mfreeIp;
	}

	public int getRealDnsServer()
	{
		return dnsUpdater.getdns();
	}

	/**
	 * 6001 tears the tunnel down (which reports 5002); any other code is passed to the receiver
	 * without shutDown. Both paths stop the service.
	 */
	public void disconnectVPN(int msg)
	{
		if(msg == 6001)
		{
			shutDown();
		}
		else
		{
			sendMessageToReceiver(msg);
		}
		stopSelf();
	}

	/**
	 * True only when an active network exists and reports connected.
	 */
	public boolean isNetworkAvailable()
	{
		ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = conMgr.getActiveNetworkInfo();
		if (mNetworkInfo != null)
		{
			return mNetworkInfo.isConnected();
		}

		return false;
	}

	/**
	 * Handles control codes from the receiver: 6001 stops the VPN, 6002 and 6003 add or remove
	 * allowed apps and then clear the detector's table, 1 sets the receiver to replyTo, and 2
	 * drops it.
	 */
	class IncomingMessageHandler extends Handler
	{

		@Override
		public void handleMessage(Message msg)
		{
			Log.d("vpn", "received message from CR: " + msg.what);
			switch (msg.what)
			{
			case 6001:
				shutDown();
				stopSelf();
				break;
			case 6002:
				Bundle appList = msg.getData();
				mAllowedApp.addApps(appList.getStringArrayList("ALLOWED_APP_LIST"));
				clearAppTable();
				break;
			case 6003:
				Bundle disallowApplist = msg.getData();
				mAllowedApp.removeApps(disallowApplist.getStringArrayList("ALLOWED_APP_LIST"));
				clearAppTable();
				break;
			case 1:
				m_ReceiverMessenger = msg.replyTo;
				break;
			case 2: m_ReceiverMessenger = null; break;
			default:
				super.handleMessage(msg);
			}
		}

	}
}
