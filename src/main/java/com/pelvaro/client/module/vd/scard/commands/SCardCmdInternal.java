package com.pelvaro.client.module.vd.scard.commands;

/**
 * A smart-card command that stays inside the client (it is never sent on the channel).
 */
public interface SCardCmdInternal
{
	int getCmdCode();
}
