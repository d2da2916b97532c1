package com.pelvaro.client.module;

/**
 * The user-interface module of a session: the last module of the stack, whose part of the init
 * response tells the server the client directory and whether sound is on.
 */
public abstract class UserInterface extends ICAModule
{
	protected UserInterface(final ModuleParameters parameters)
	{
		super(parameters);
	}

	public abstract String getClientDirectory();

	public abstract boolean isSoundEnabled();
}
