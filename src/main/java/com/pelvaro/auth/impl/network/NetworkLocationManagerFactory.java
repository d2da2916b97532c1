package com.pelvaro.auth.impl.network;

/**
 * Factory class used to create the concrete implementation of the NetworkLocationManager
 * @see NetworkLocationManager
 */
public interface NetworkLocationManagerFactory
{
	/*
	 * Creates an object that implements the NetworkLocationManager interface
	 */
	public NetworkLocationManager create();
}
