/*
 * Base type whose classify the engine calls on each packet command.
 */
package com.pelvaro.vpn.service;

import com.pelvaro.vpn.commands.Command;

public abstract class TrafficPolicy
{
	abstract void classify(Command cmd);
}
