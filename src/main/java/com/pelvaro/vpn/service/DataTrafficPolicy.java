/*
 * A TrafficPolicy whose constructor ignores its gateway argument and whose classify has no body.
 */
package com.pelvaro.vpn.service;

import com.pelvaro.vpn.commands.Command;

public class DataTrafficPolicy extends TrafficPolicy
{

	DataTrafficPolicy(int gateway)
	{
	}

	@Override
	void classify(Command cmd)
	{

	}

}
