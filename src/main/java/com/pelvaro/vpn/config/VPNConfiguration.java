/*
 * Defines the contract for a parsed VPN client configuration: getters for fixed header fields,
 * getters for the variable-length blocks that follow, and the bit masks used to read the flag
 * word. VPNConfigCommandV16 fills these from a byte buffer and answers the split-tunnel and debug
 * queries by testing getVpnFlag() against the masks below.
 */
package com.pelvaro.vpn.config;

import android.util.Pair;

import com.pelvaro.vpn.commands.Command;

import java.net.InetAddress;
import java.util.List;

public abstract class VPNConfiguration extends Command {
	
	public abstract int getMajorVersion();
	public abstract int getMinorVersion();
	public abstract int getVpnFlag();
	public abstract int getClientCleanUpFlag();
    public abstract InetAddress getNSIP();
	public abstract InetAddress  getClientIntranetIp();
	public abstract int getClientIdleTimeout();
	public abstract int getClientIdleTmeoutWarning();
	public abstract int getSplitDns();
	public abstract int getForceTimeout();
	public abstract int getForceTimeoutWarning();

	// block of variable length fields
	public abstract List<Integer> getHttpPortList();
	public abstract String getClientSecurityString();
	public abstract String getForwardProxy();
	public abstract String getForwardProxyExceptionList();
	public abstract String getServerBuildVersion();
	public abstract String getUserName();
	public abstract String getLoginScripts();
	public abstract String getLogoutScripts();
	/**
	 * In VPNConfigCommandV16 each pair holds a route's start and end IPv4 address as unsigned
	 * values widened to long.
	 */
	public abstract List<Pair<Long,Long>> getRoutesPairList();
	public abstract String getIntranetDomains();
	/**
	 * VPNConfigCommandV16 returns null, not an empty list, when no suffixes were parsed.
	 */
	public abstract List<String> getSuffixList();
	public abstract String getClientAppNames();
	public abstract String getIntranetAppNames();
	
	/**
	 * VPNConfigCommandV16 returns true when the VPN_FLAG_DNSTRUNCATE_FIX bit is clear.
	 */
	public abstract boolean getTruncateFixFlag();
	

	public static final int VPN_FLAG_DNSTRUNCATE_FIX = 0x80;
	/**
	 * The low two bits of each intranet app entry's first byte select its kind; entries not equal
	 * to NAME_FLAG_HOSTNAME are kept with that byte stripped.
	 */
	public static final int NAME_FLAG_APPNAME_MASK  = 0x3;
	public static final int NAME_FLAG_HOSTNAME      = 0x0;
	public static final int NAME_FLAG_APPNAME       = 0x1;
	public static final int NAME_FLAG_SPOOFAPPNAME  = 0x3;
	// clientServerDNS type bitmask
	public static final int VPN_FLAG_DNS_SPLIT_REMOTE = 0x2;  // Set if we have to send DNS to the server.
	public static final int VPN_FLAG_DNS_SPLIT_LOCAL  = 0x1;  // Set if we have to send DNS locally.
	/**
	 * Equals LOCAL | REMOTE, so 0x1 | 0x2 gives 0x3.
	 */
	public static final int VPN_FLAG_DNS_SPLIT_BOTH   = 0x3;   //if both are set
	// VPN Server appliance vpnflag bitmask
	public static final int VPN_FLAG_DEBUG = 0x2;
	public static final int VPN_FLAG_TRACE_OFF = 0x00800000;
	public static final int VPN_FLAG_EVENTS = 0x00400000;
	public static final int VPN_FLAG_GZIP = 0x00100000;
	public static final int VPN_FLAG_DEFLATE = 0x00200000;
	public static final int VPN_FLAG_STATS = 0x00200000;
	/**
	 * Covers GZIP, DEFLATE/STATS, EVENTS and TRACE_OFF (0x1 + 0x2 + 0x4 + 0x8 in the fifth hex
	 * digit).
	 */
	public static final int VPN_FLAG_DEBUGMASK = 0x00f00000;
	
	public static final int VPN_FLAG_ST_REVERSE = 0x00040000;
	public static final int VPN_FLAG_ST_OFF_NOKILL = 0x00080000;
	public static final int VPN_FLAG_ST_OFF = 0x00020000;
	public static final int VPN_FLAG_ST_ON = 0x00010000;
	/**
	 * Evaluates to 0x00070000, which leaves out VPN_FLAG_ST_OFF_NOKILL.
	 */
	public static final int VPN_FLAG_SPLITTUNNELMASK = (VPN_FLAG_ST_OFF | VPN_FLAG_ST_ON | VPN_FLAG_ST_REVERSE);
	public static final int VPN_FLAG_ST_OFF_SPOOFIP = 0x00008000;
	public static final int VPN_FLAG_ST_LANACCESS = 0x10000000;
	public static final int VPN_FLAG_ST_RFC1918 = 0x20000000;
	public static final int VPN_FLAG_ST_PRECEDENCE_LOCAL = 0x40000000;
	public static final int VPN_FLAG_NOHOMEPAGE = 0x80000000;
	
	public abstract boolean isSplitTunnelOn();
	public abstract boolean isSplitTunnelOff();
	public abstract boolean isSplitTunnelReverse();
}
