package com.pelvaro.auth.impl.network;

import android.content.Context;

import com.pelvaro.auth.AMClientDependencies;

/**
 * Factory class that creates a concrete implementation of the NetworkLocationManager
 *
 */
public class NetworkLocationManagerFactoryImpl implements NetworkLocationManagerFactory 
{
	private AMClientDependencies m_dependencies;
	private Context m_appContext;
	
	/*
	 * Constructor: stores the passed on state for use during creation of the network location manager
	 */
	public NetworkLocationManagerFactoryImpl(Context appContext, AMClientDependencies dependencies)
	{
		m_dependencies = dependencies;
		m_appContext = appContext;
	}

	/*
	 * Creates the network location manager
	 */
	public NetworkLocationManager create() 
	{
		return new NetworkLocationManagerImpl(m_appContext, m_dependencies);
	}

}
