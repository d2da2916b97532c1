/*
 * Decides how DNS traffic is routed by setting each packet's tunnel mode. classify hands a command
 * to an inner adapter, which dispatches UDP packets to processUDP and TCP packets to processTCP.
 * Both return null and act only by changing the packet. UDP queries to port 53 are routed by the
 * split-DNS mode and the suffix list, and TCP queries to port 53 by the truncate flag alone.
 */
package com.pelvaro.vpn.service;

import android.text.TextUtils;

import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.CommandAdapter;
import com.pelvaro.vpn.commands.DNSPacket;
import com.pelvaro.vpn.commands.TCPPacket;
import com.pelvaro.vpn.commands.UDPPacket;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class DnsTrafficPolicy extends TrafficPolicy
{
	
	private CommandAdapter adapter = new DnsTrafficPolicyCommandAdapter();
	private class DnsTrafficPolicyCommandAdapter extends CommandAdapter
	{
		public DnsTrafficPolicyCommandAdapter(){

		}
		@Override
		public Command processUDPPacket(UDPPacket cmd) {
			return processUDP(cmd);
		}
		@Override
		public Command processTCPPacket(TCPPacket cmd) {
			return processTCP(cmd);
		}
	}
	
	private static final Logger Log = Logger.getLogger(DnsTrafficPolicy.class.getName());

	private boolean isTruncateFlagSet;

	private List<String> mSuffixList;

	private int mSplitDns;
	
	/**
	 * Static, so every instance shares it, including the new instance the engine builds on
	 * reconnect. processUDP records here the transaction IDs of queries marked TUNNEL_BOTH.
	 */
	public static ConcurrentHashMap<Integer, Integer> DNSTransactionIDMap = new ConcurrentHashMap<Integer, Integer>(10);
	
	DnsTrafficPolicy( boolean isTruncateFlagSet, List<String> suffixList, int splitDns){
		this.isTruncateFlagSet = isTruncateFlagSet;
		this.mSuffixList = suffixList;
		this.mSplitDns = splitDns;
	}

	private Command processUDP(UDPPacket cmd) 
	{
		if(cmd.getDestPort() != VpnConstants.DNS_PORT)
		{
			return null;
		}
			
		DNSPacket dnsPacket = (DNSPacket)cmd;
			
		// Mode 1 sends all UDP DNS directly, before the domain is parsed.
		if(mSplitDns == 1){
			dnsPacket.setTunMode(VpnConstants.TUNNEL_DIRECTLY);
			return null;
		}
		
		String dnsQuery = dnsPacket.parseDomain();

		// An empty parse is treated as a query that is not an A record, and only modes 2 and 3
		// give it a route.
		if( TextUtils.isEmpty(dnsQuery)){
			dnsPacket.setDNSTYPE( false );
			if(mSplitDns == 2)
				dnsPacket.setTunMode(VpnConstants.TUNNEL_TO_AG);
			else if(mSplitDns == 3 ){
				dnsPacket.setTunMode(VpnConstants.TUNNEL_BOTH);
				DNSTransactionIDMap.put(dnsPacket.getTransactionID(), VpnConstants.TUNNEL_BOTH);
			}
			else
				Log.info("split dns local non a record, shouldn't be here");
			return null;
		}
		else{
			dnsPacket.setDNSTYPE( true );
			dnsPacket.setARecordQuery(dnsQuery);
			// Single-label names always go to TUNNEL_TO_AG, whatever the suffix list holds.
			if(!dnsQuery.contains(".")){
				dnsPacket.setTunMode(VpnConstants.TUNNEL_TO_AG);
				return null; 
			}	
			
			
			if(!checkExceptionList(dnsQuery))
				dnsPacket.setTunMode(VpnConstants.TUNNEL_TO_AG);
			else			
				dnsPacket.setTunMode(VpnConstants.TUNNEL_DIRECTLY);
		}
		
		return null;
	}
	
	/**
	 * Returns false as soon as the name ends with any listed suffix, and true otherwise, including
	 * for a null or empty list. A matching suffix therefore routes to TUNNEL_TO_AG and anything
	 * else goes direct. Matching is plain endsWith, so the suffix corp.com also matches
	 * mycorp.com.
	 */
	private boolean checkExceptionList(String dnsQuery){

		boolean ret = true;
		if((mSuffixList != null) && !mSuffixList.isEmpty()){
			Iterator<String> iterator = mSuffixList.iterator();
			while(iterator.hasNext()){
				String str = iterator.next();
				if(dnsQuery.endsWith(str)){
					ret = false;
					break;
				}
			}
		}
		return ret;
	}
	
	private Command processTCP(TCPPacket cmd) 
	{
		if(cmd.getDestPort() != VpnConstants.DNS_PORT)
		{
			return null;
		}
		
		// TCP DNS is not parsed, so the flag alone picks the route.
		if( isTruncateFlagSet )
		{
			cmd.setTunMode(VpnConstants.TUNNEL_TO_AG);
		}
		else
		{
			cmd.setTunMode(VpnConstants.TUNNEL_DIRECTLY);
		}
		
		return null;
	}

	@Override
	void classify(Command cmd) {
		cmd.dispatch(adapter);		
	}
}
