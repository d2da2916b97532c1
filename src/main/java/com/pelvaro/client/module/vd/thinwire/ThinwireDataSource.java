package com.pelvaro.client.module.vd.thinwire;

/**
 * A source of Thinwire data other than the virtual channel, handed to the driver by its host.
 */
public interface ThinwireDataSource
{
}
