/*
 * Sends a SOCKS4 CONNECT request on an already connected socket, reads the 8-byte reply, and
 * returns the same socket once the proxy grants the request. IPv4 literals are sent as four
 * address bytes, and any other host is sent as a name in the SOCKS4a form. Failures become
 * ProxyException with SOCKS or connection error keys.
 */
package com.pelvaro.hdx.client.io.net.ip.proxy;

import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.io.net.ip.ConnectionListener;
import com.pelvaro.client.io.net.ip.HostPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Implements SOCKS4 (note that SOCKS4a is a superset of SOCKS4).
 */
public final class Socks4Proxy extends AbstractProxy
{
	public Socks4Proxy(HostPort target)
	{
		super(target);
	}

	/**
	 * Exactly 8 bytes must arrive. A short read or a nonzero first byte is a protocol error, while
	 * a well-formed reply whose status is not 90 returns false, and connect then reports a refused
	 * connection.
	 */
	private boolean readSocks4Reply(InputStream in) throws ProxyException
	{
		final byte[] b = new byte[8];
		int bytesRead;
		try
		{
			bytesRead = readFully(in, b, 0, b.length);
		}
		catch (IOException e)
		{
			throw new ProxyException("PRXY_SOCKS_ERROR", e, (String) null);
		}
		if ((bytesRead != b.length) || (b[0] != 0))
		{
			throw new ProxyException("PRXY_SOCKS_ERROR", (String) null);
		}
		// 90 means the request was granted.
		return (b[1] == 90);
	}

	private void writeSocks4Request(OutputStream out, HostPort target) throws IOException
	{
		int len;
		final byte[] b = new byte[262];
		int str_len = 0;
		// Build a CONNECT_REQ packet.
		b[0] = 0x04;
		b[1] = 0x01;
		// The port is written big-endian: 8080 gives 0x1F then 0x90.
		b[2] = (byte) (target.port >> 8);
		b[3] = (byte) (target.port);
		// IPv4 form: version, command, port, four address bytes and a zero byte ending an empty
		// user ID, 9 bytes in all.
		if (ClientUtil.isValidIpv4Address(target.host))
		{
			final byte[] ipv4 = InetAddress.getByName(target.host).getAddress();
			System.arraycopy(ipv4, 0, b, 4, 4);
			str_len = 4;
			len = 4 + str_len; // 8
			str_len = 0;
			b[len] = 0x00;
			str_len++;
			len += str_len; // 9
			out.write(b, 0, len);
		}
		else
		{
			// Haven't sent a valid IP address, so assume a hostname.
			b[4] = 0x00;
			b[5] = 0x00;
			b[6] = 0x00;
			b[7] = 0x01;
			len = 8;
			b[len] = 0x00;
			str_len++;
			len += str_len; // 9
			final String javaCharset = PlatformUtils.getCharsetName("ASCII");
			final byte[] hostBytes = target.host.getBytes(javaCharset);
			// Host bytes are cut to at most 255 and followed by a zero byte; for example, an
			// 11-byte name gives 9 + 11 + 1 = 21 bytes written.
			str_len = Math.min(hostBytes.length, 255);
			System.arraycopy(hostBytes, 0, b, len, str_len);
			len += str_len; // 9 + str_len
			b[len] = 0x00; // add final null byte
			len++; // 9 + str_len + 1
			out.write(b, 0, len);
		}
	}

	@Override
	public Socket connect(Socket socket, HostPort target, ConnectionListener listener) throws IOException
	{
		final InputStream in;
		final OutputStream out;
		try
		{
			in = socket.getInputStream();
			out = socket.getOutputStream();
		}
		catch (IOException e)
		{
			throw new ProxyException("PRXY_SOCKS_ERROR", e, (String) null);
		}

		try
		{
			writeSocks4Request(out, target);
		}
		catch (IOException e)
		{
			throw new ProxyException("PRXY_SOCKS_ERROR", e, (String) null);
		}

		if (!readSocks4Reply(in))
		{
			throw new ProxyException("PRXY_CONNECTION_ERROR", (String) null);
		}

		return socket;
	}
}
