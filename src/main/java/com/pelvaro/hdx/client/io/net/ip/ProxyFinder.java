/*
 * Builds the ordered proxy chain that a connection passes through to reach a target, using
 * settings read from the profile. findProxy first picks the real destination, which is the CGP
 * route when routed. It may resolve that destination to an IP address. It then adds any system
 * HTTP proxy and the configured proxy type, unless no proxy is configured or the destination is in
 * the bypass list. For routed connections it then appends an SslProxy and a CGP hop, which is
 * either the supplied one or a SOCKS5 proxy in CSG mode; otherwise it appends only the supplied
 * CGP proxy, if any.
 */
package com.pelvaro.hdx.client.io.net.ip;

import com.pelvaro.client.io.net.ip.Authenticator;
import com.pelvaro.client.io.net.ip.BypassProxyHosts;
import com.pelvaro.client.io.net.ip.ProxyDebug;
import com.pelvaro.client.io.net.ip.HostPort;
import com.pelvaro.cck.CCK;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.io.net.ip.proxy.AbstractProxy;
import com.pelvaro.hdx.client.io.net.ip.proxy.HttpConnectProxy;
import com.pelvaro.hdx.client.io.net.ip.proxy.Socks4Proxy;
import com.pelvaro.hdx.client.io.net.ip.proxy.Socks5Proxy;
import com.pelvaro.hdx.client.util.ObjectSupplier;
import com.pelvaro.util.LogFacade;

import app.proxy.SslProxy;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;

public  abstract class ProxyFinder {

	/**
	 * Fills the passed chain and returns the same object. It also changes the settings' shared
	 * CgpRoute: it may replace the host, sets the target host and may fill in the proxy address.
	 */
	static ProxyChain findProxy(ProxySettings settings, String targetHost, int targetPort,
		ConnectionListener listener, ProxyChain chain, ObjectSupplier cgpConnectionSupplier) {

		String cgpTarget = targetHost;

		Authenticator connectionContext = new Authenticator ();
		if (settings.isCgpRouted()) {
			
			CgpRoute cgpRoute = settings.getCgpRoute();
			// The wildcard is overwritten in the CgpRoute object that ProxySettings keeps, so a
			// later call sees this first target host instead of "*".
			if (cgpRoute.getHost().equals ("*"))
				cgpRoute.setHost(targetHost); // wildcard host: use the target host
			cgpTarget = cgpRoute.getHost();
			// From here on, targetPort is the CGP port, so the bypass check and proxy setup use
			// the CGP endpoint, while SslProxy still gets the original targetHost.
			targetPort = cgpRoute.getPort();
		}

		if (!settings.isUseFqdn())
			// resolve the host name to an IP address
			try {
				// If resolution fails the host name is kept unchanged, and proxying continues by
				// name.
				cgpTarget = InetAddress.getByName(cgpTarget).getHostAddress();
			} catch (IOException e1) {
				// Ignore
			}

		BypassProxyHosts bypassList = settings.getBypassList ();

		int proxyMode = settings.getProxyType();
		HttpConnectProxy wifiProxy = getWifiProxy();

		if (proxyMode == ProxySettings.PROXY_NONE
				|| (bypassList != null && bypassList.checkBypassList (cgpTarget + ":" + targetPort))) {
			if (proxyMode != ProxySettings.PROXY_NONE && ProxyDebug.doProxyDebug())
				System.out.println (cgpTarget + ":" + targetPort + " is in proxy bypass list, not adding proxy");
		}
		else {
			// When the JVM defines an HTTP proxy, it is added ahead of the configured proxy.
			if (wifiProxy != null) {
				chain.add(wifiProxy);
			}
			
			// check for the type of proxy being used
			if (settings.getProxyType() == ProxySettings.PROXY_SCRIPT) {
				addSocksProxy(chain, settings, cgpTarget, targetPort, connectionContext);
			} else
				switch (proxyMode) {
				case ProxySettings.PROXY_SOCKS: // try SOCKS5 first, then SOCKS4
					chain.add(new Socks5Proxy (settings.getProxyAddress(), connectionContext, settings.getUsername(), settings.getPassword()),
							new Socks4Proxy (settings.getProxyAddress()));
					break;
				case ProxySettings.PROXY_SOCKS4:
					chain.add(new Socks4Proxy (settings.getProxyAddress()));
					break;
				case ProxySettings.PROXY_SOCKS5:
					chain.add(new Socks5Proxy (settings.getProxyAddress(), connectionContext, settings.getUsername(), settings.getPassword()));
					break;
				case ProxySettings.PROXY_HTTP:
					chain.add(new HttpConnectProxy (settings.getProxyAddress(),
							connectionContext, settings.getUsername(),
							settings.getPassword(),
							settings.isNtlmOnWindows98(),
							settings.isUseFqdn()));
					break;
				// The Auto type resolves to PROXY_AUTO_HTTP (8) in ProxySettings, which matches no
				// case here, so no configured proxy is added for it.
				default:
					// no proxy to be added
					break;
				}
		}

		if (settings.isCgpRouted()) {
			LogFacade.logWarningSimple("FindProxy", "Attempting to load the CCK library (cck.so) for SSL proxy configuration...");
			// The CCK native library is loaded before the optional helper's static setup method is
			// invoked by reflection. A missing helper class is ignored, and the other reflection
			// failures are only logged, so findProxy goes on building the chain.
			CCK.loadLibraryCCKAll();
			try {

				Class c = Class.forName("com.pelvaro.hdx.client.io.net.ip.FindProxySmartcardHelper");
				Method ms = c.getDeclaredMethod("setupBAIFunctiontablepointer");
				// The receiver is null because the method is invoked as a static method.
				ms.invoke(null);

			}catch(java.lang.ClassNotFoundException ce) {
				// helper not present; ignore
			}
			catch(NoSuchMethodException ne) {
				LogFacade.logError ("FindProxy", "Error message : " + LogFacade.describeThrowable(ne));
			}catch(IllegalAccessException ne) {
				LogFacade.logError ("FindProxy", "Error message : " + LogFacade.describeThrowable(ne));
			}catch(IllegalArgumentException iae){
				LogFacade.logError("FindProxy", "Error message : " + LogFacade.describeThrowable(iae));
			}
			catch(InvocationTargetException ite){
				LogFacade.logError ("FindProxy", "Error message : " + LogFacade.describeThrowable(ite));
			}

			
			CgpRoute cgpRoute = settings.getCgpRoute();
			// The route records the original target host, not the resolved or CGP address.
			cgpRoute.setTargetHost(targetHost);

			chain.add(new SslProxy (cgpRoute, targetHost, listener));
			if (cgpConnectionSupplier != null) {
				// The supplied object is cast directly, so a supplier that returns another type
				// throws ClassCastException here.
				chain.add((AbstractProxy) cgpConnectionSupplier.get());
			} else {
				if (cgpRoute.getProxyAddress() == null) // fall back to the configured proxy address
					cgpRoute.setProxyAddress(settings.getProxyAddress());
				LogFacade.logError("Network", "Adding sockv5proxy as cgpProxy supplier is null");
				Socks5Proxy socks5 = new Socks5Proxy (cgpRoute.getProxyAddress(), connectionContext, "", "");
				socks5.enableCsgMode(true); 					
				chain.add(socks5);
			}
		} else {
			if (cgpConnectionSupplier != null)
	           { // add the supplied CGP connection proxy, if any
				  AbstractProxy proxyObj = (AbstractProxy) cgpConnectionSupplier.get();
				  // In the non-routed case, a null supplier result adds nothing.
				  if(proxyObj != null){
					  chain.add(proxyObj, null);
				  }
			    }
		}

		return chain;
	}

	/**
	 * Determines if the system is using a proxy server,
	 * if yes returns the HttpConnectProxy instance
	 * @return httpproxy if available else null.
	 */
	private static HttpConnectProxy getWifiProxy(){
		
		HttpConnectProxy httpProxy = null;
		
		//Check if the System is having any proxy
		String proxyHost = System.getProperty("http.proxyHost");
		String tmpStr  = System.getProperty("http.proxyPort");
		// An unset port becomes -1, which is replaced by 8080 below; a non-numeric property throws
		// NumberFormatException out of findProxy.
		int proxyPort = Integer.parseInt((tmpStr==null)?"-1":tmpStr);
		if(!ClientUtil.isNullOrEmpty(proxyHost)){
			HostPort hostPort = null;
			LogFacade.logDebug("FindProxy", 
					"WifiProxy detected ProxyHst: "+proxyHost+" ProxyPrt:"+proxyPort);
			if(proxyPort == -1){
				LogFacade.logWarningSimple("FindProxy", 
						"WifiProxy Port not set. Setting default HTTP Proxy Prt 8080");
				proxyPort = 8080;
			}
			hostPort = new HostPort(proxyHost, proxyPort);
			
			// This proxy has no authenticator and no credentials, and both the NTLM and FQDN flags
			// are false.
			httpProxy = new HttpConnectProxy (hostPort, null, null, null, false, false);
		}
		
		return httpProxy;		
	}
	private static void addSocksProxy (ProxyChain r, ProxySettings cfg,
									   String target, int targetPort,
									   Authenticator ctx) {
	}
}
