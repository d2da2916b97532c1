/*
 * Lets a component receive the WriteStream it later sends packets through.
 */
package com.pelvaro.vpn.stackdriver;

public interface WriteStreamUser {

	public void setWriteStream(WriteStream writeStream);
}
