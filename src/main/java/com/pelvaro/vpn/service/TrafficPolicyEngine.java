/*
 * Runs every registered traffic policy over each packet command, and the list holds a single
 * DnsTrafficPolicy. The engine observes the connectivity receiver. An update only raises the
 * reconnect flag, and the next classify call swaps in a new DnsTrafficPolicy built from the stored
 * settings before running the policies.
 */
package com.pelvaro.vpn.service;

import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.util.ConnectivityReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TrafficPolicyEngine implements Observer
{
	volatile boolean reconnect = false;

	ConnectivityReceiver connReceiver = ConnectivityReceiver.getInstance();
	private final List<TrafficPolicy> trafficPolicies = new ArrayList<TrafficPolicy>();

	private final boolean truncateFixFlag;
	private List<String> mSuffixList;
	private int mSplitDns;

	private DnsTrafficPolicy dnsPolicy;


	public TrafficPolicyEngine(ConnectionParameters conParam, boolean truncateFixFlag, List<String> suffixList, int splitDns)
	{

		this.truncateFixFlag = truncateFixFlag;
		this.mSuffixList = suffixList;
		this.mSplitDns = splitDns;
		this.trafficPolicies.add(dnsPolicy = new DnsTrafficPolicy( truncateFixFlag, suffixList, splitDns ));


		registerForReconnect();
	}

	void registerForReconnect() {
		connReceiver.addObserver(this);
	}
	
	public void classify(Command cmd)
	{
		// The rebuild reuses the same flag, suffix list and mode, so only the policy instance
		// changes. The static transaction map is kept.
		if(reconnect)
		{
			trafficPolicies.remove(dnsPolicy);
			trafficPolicies.add(dnsPolicy = new DnsTrafficPolicy( truncateFixFlag, mSuffixList, mSplitDns));
			reconnect = false;
		}

		for(TrafficPolicy obj: trafficPolicies)
			obj.classify(cmd);
	}

	@Override
	public void update(Observable observable, Object data) {
		reconnect = true;
	}



}
