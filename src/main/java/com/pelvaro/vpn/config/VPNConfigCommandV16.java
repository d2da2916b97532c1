package com.pelvaro.vpn.config;

import android.text.TextUtils;
import android.util.Pair;

import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.util.RouteHelper;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VPNConfigCommandV16 extends VPNConfiguration{
	protected ByteBuffer vpnConfig;

	protected List<Integer> httpPortList;
	protected String clientSecurityString;
	private String forwardProxy;
	private String serverBuildVersion;
	private String userName;
	private String loginScripts;
	private String logoutScripts;
	private ArrayList<Pair<Long,Long>> pairList;	
	List<String> routeList;
	private String intranetDomains;
	private String suffixList;
	private String intranetAppNames;
	private String clientAppNames;
	private String appHomePage;
	private String forwardProxyExceptionList;
	private boolean isGoodConfig; 
	private long mGatewayIPlong;

	private final static Logger LOGGER = Logger.getLogger(VPNConfigCommandV16.class.getName());
	
	public VPNConfigCommandV16(byte[] cfg, String gatewayIP) {
		vpnConfig = ByteBuffer.wrap(cfg);
		 isGoodConfig = false;
		 if(vpnConfig.get(0) != 0)
		 	vpnConfig.order(ByteOrder.LITTLE_ENDIAN);
		 mGatewayIPlong = RouteHelper.ipToLong(gatewayIP);
	}

	public boolean initConfig(){
		int curOffset;
		int httpPort;
		try
		{
            // zero-terminated list of HTTP ports starts after the fixed header
            curOffset = 39;

			httpPort = vpnConfig.getShort(curOffset);
			while(httpPort != 0)
			{
				httpPortList.add(Integer.valueOf(httpPort));
				curOffset += 2;
			    httpPort = vpnConfig.getShort(curOffset);
			}
			curOffset += 2;
			vpnConfig.position(curOffset);
		
			byte[] newbytearry = new byte[vpnConfig.capacity() - curOffset];
			vpnConfig.get(newbytearry, 0, vpnConfig.capacity() - curOffset);
			String remainingCfg = new String(newbytearry,"US-ASCII");
			String[] subStrings = remainingCfg.split("\u0000", 8);
			if (subStrings.length < 7)
				return false;
			clientSecurityString = subStrings[0];
			curOffset += clientSecurityString.length()+1;
			forwardProxy = subStrings[1];
			curOffset += forwardProxy.length()+1;
			forwardProxyExceptionList = subStrings[2];
			curOffset += forwardProxyExceptionList.length()+1;
			serverBuildVersion = subStrings[3];
			curOffset += serverBuildVersion.length()+1;
			userName = subStrings[4];
			curOffset += userName.length()+1;
			loginScripts = subStrings[5];
			curOffset += loginScripts.length()+1;
			logoutScripts = subStrings[6];
			curOffset += logoutScripts.length()+1;
		
			int listLen = vpnConfig.getShort(24);
			routeList = new ArrayList<String>();
			pairList = new ArrayList<Pair<Long,Long>>();
			vpnConfig.position(curOffset);
			while (listLen != 0)
			{
				int startIp = vpnConfig.getInt(curOffset+4);
				int endIp = vpnConfig.getInt(curOffset+8);
				long startIPlong = RouteHelper.intTolong(startIp);
				long endIPlong = RouteHelper.intTolong(endIp);
				pairList.add(new Pair<Long,Long>(Long.valueOf(startIPlong), Long.valueOf(endIPlong)));
				if (startIPlong <= mGatewayIPlong && mGatewayIPlong <= endIPlong) {
					routeList.addAll(RouteHelper.ipRangeToCIDRList(startIPlong, mGatewayIPlong - 1));
					routeList.addAll(RouteHelper.ipRangeToCIDRList(mGatewayIPlong + 1, endIPlong));
				} else {
					routeList.addAll(RouteHelper.ipRangeToCIDRList(startIPlong, endIPlong));
				}
				curOffset+=20;
				listLen --;
			}
		
			vpnConfig.position(curOffset);
		
			newbytearry = new byte[vpnConfig.capacity() - curOffset];
			vpnConfig.get(newbytearry, 0,  vpnConfig.capacity() - curOffset);
			remainingCfg = new String(newbytearry,"US-ASCII");
			subStrings = remainingCfg.split("\u0000", -1);
		
			int index = 0;
			listLen = vpnConfig.getShort(26);
			intranetDomains = "";
			while (listLen != 0) {
				curOffset += subStrings[index].length() + 1;
				intranetDomains += subStrings[index++] + ";";
				listLen--;
			}

			suffixList = "";
			listLen = vpnConfig.getShort(28);
			while (listLen != 0)
			{
				curOffset += subStrings[index].length()+1;
				suffixList += subStrings[index++] + ";";
				listLen--;
			}	
			isGoodConfig = true;
			appHomePage = "";			
			if (index < subStrings.length) {
				curOffset += subStrings[index].length() + 1;
				appHomePage = subStrings[index++];
			}
			intranetAppNames = "";
			listLen = vpnConfig.getShort(30);
			while(listLen != 0)
			{			
				if((vpnConfig.get(curOffset) & NAME_FLAG_APPNAME_MASK) != NAME_FLAG_HOSTNAME)
				{
					curOffset += subStrings[index].length()+1;
					intranetAppNames += subStrings[index++].substring(1) + ";";
				}
				else
				{
					curOffset += subStrings[index++].length()+1;
				}
				listLen --;
			}
			clientAppNames = "";
		}
		catch(ArrayIndexOutOfBoundsException e)
		{	
			LOGGER.severe("Alien config, ArrayIndexOutOfBoundsException");
		}
		catch(UnsupportedEncodingException e)
		{	
			LOGGER.severe("Alien config, UnsupportedEncodingException");
		}
		catch (Exception e) 
		{	
			LOGGER.severe("Alien config, UnsupportedEncodingException");
			
			e.printStackTrace();
		}	
		
	    return isGoodConfig;
	}

	public int getMajorVersion(){
		return vpnConfig.getShort(0);
	}
	public int getMinorVersion(){
		return vpnConfig.getShort(2);
	}
	
	public int getVpnFlag(){
		return vpnConfig.getInt(4);
	}

	public int getClientCleanUpFlag(){
		return vpnConfig.getInt(8);
	}
	
	public  int getNSIPint(){
		return vpnConfig.getInt(12);
	}
	
	public InetAddress getNSIP(){
		byte[] temp = new byte[4];
		temp[0] = vpnConfig.get(12);
		temp[1] = vpnConfig.get(13);
		temp[2] = vpnConfig.get(14);
		temp[3] = vpnConfig.get(15);
		InetAddress in = null;
		try {
			in = InetAddress.getByAddress(temp);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return in;
	}

	public int getClientIntranetIpInt(){
		return vpnConfig.getInt(16);
	}
	
	public InetAddress getClientIntranetIp(){
		byte[] temp = new byte[4];
		temp[0] = vpnConfig.get(16);
		temp[1] = vpnConfig.get(17);
		temp[2] = vpnConfig.get(18);
		temp[3] = vpnConfig.get(19);
		InetAddress in = null;
		try {
			in = InetAddress.getByAddress(temp);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return in;
	}
	
	public int getClientIdleTimeout(){
		return vpnConfig.getShort(20);
	}
	
	public int getClientIdleTmeoutWarning(){
		return vpnConfig.get(22);
	}
	
	public int getSplitDns(){
		return vpnConfig.get(23);
	}
	
	public int getRouteEntryListLen(){
		return vpnConfig.getShort(24);
	}
	
	public int getIntranetDomainListLen(){
		return vpnConfig.getShort(26);
	}
	
	public int getSuffixListListLen(){
		return vpnConfig.getShort(28);
	}
	
	public int getIntranetAppsListLen(){
		return vpnConfig.getShort(30);
	}
	
	public int getForceTimeout(){
		return vpnConfig.get(32);
	}
	
	public int getForceTimeoutWarning(){
		return vpnConfig.get(33);
	}

	public List<Integer> getHttpPortList(){
		return httpPortList;
	}
	
	public  String getClientSecurityString(){
		return clientSecurityString;
	}
	
	public String getForwardProxy(){
		return forwardProxy;
	}
	
	public String getForwardProxyExceptionList() {
		return forwardProxyExceptionList;
	}
	
	public String getServerBuildVersion(){
		return serverBuildVersion;
	}

	public String getUserName(){
		return userName;
	}

	public String getLoginScripts(){
		return loginScripts;
	}
	
	public String getLogoutScripts(){
		return logoutScripts;
	}
	
	public ArrayList<Pair<Long,Long>> getRoutesPairList(){
		return pairList;
	}
	
	public String getIntranetDomains(){
		return intranetDomains;
	}
	
	public List<String> getSuffixList(){
		List<String> ret = null;
		if (!TextUtils.isEmpty(suffixList))
			ret = Arrays.asList(suffixList.split(";"));
		return ret;
	}

	public String getAppHomePage(){
		return appHomePage;
	}
	
	public String getIntranetAppNames(){
		return intranetAppNames;
	}
	
	public String getClientAppNames(){
		return clientAppNames;
	}
	
	public boolean isGoodConfig() {
		return isGoodConfig;
	}

	public Level getDebugLogLevel() {
		int vpn_flag = getVpnFlag();
		// only return a log level if a debug flag is configured
		if ( ((vpn_flag & VPN_FLAG_DEBUG) != 0) || ((vpn_flag & VPN_FLAG_DEBUGMASK) != 0) ) {
			if ((vpn_flag & VPN_FLAG_DEBUG) != 0) {
				return Level.INFO;
			} else if ((vpn_flag & VPN_FLAG_STATS) != 0){
				return Level.SEVERE;
			} else if ((vpn_flag & VPN_FLAG_EVENTS) != 0){
				return Level.WARNING;
			}
		}
		return Level.OFF;

	}
	
	public boolean getTruncateFixFlag(){
		return (getVpnFlag() & VPN_FLAG_DNSTRUNCATE_FIX) == 0;
	}
	
	@Override
	protected Command _Copy() {
		return null;
	}


	@Override
	public boolean isSplitTunnelOn() {
		return (getVpnFlag() & VPN_FLAG_ST_ON) != 0;
	}


	@Override
	public boolean isSplitTunnelOff() {
		return (getVpnFlag() & VPN_FLAG_ST_OFF) != 0;
	}


	@Override
	public boolean isSplitTunnelReverse() {
		return (getVpnFlag() & VPN_FLAG_ST_REVERSE) != 0;
	}
	
	public List<String> getRoutesList() {
		return routeList;
	}
	
	public void addRoute(List<String> route) {
		routeList.addAll(route);
	}

}
