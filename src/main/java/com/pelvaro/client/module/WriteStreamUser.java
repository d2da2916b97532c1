package com.pelvaro.client.module;

/**
 * Implemented by modules that are handed the WriteStream they send outgoing bytes through.
 */
public interface WriteStreamUser
{
	void setWriteStream(WriteStream writeStream);
}
