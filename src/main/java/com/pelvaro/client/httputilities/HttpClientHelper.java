/*
 * Builds Apache HttpClient instances and parses loosely written addresses into URIs. Each builder
 * fills HttpParams with timeouts, a user agent and library redirects turned off, then registers
 * plain http on 80 and a chosen TLS socket factory for https on 443. It creates an
 * ExtendedDefaultHttpClient over a ThreadSafeClientConnManager and, in most builders, adds gzip
 * interceptors. It then layers wrapAsAutoRedirectingClient and an outermost wrapWithLogging
 * decorator that traces calls under a per-client logger. The static set s_httpClassesToWrap
 * decides which logging decorators are built, and the atomic s_clientCounter numbers the loggers
 * across threads.
 */
package com.pelvaro.client.httputilities;

import android.util.Log;

import com.pelvaro.client.LogHelper;
import com.pelvaro.client.LogHelper.ILogger;
import com.pelvaro.client.certificatehandling.X509CtxStrictHostNameVerifier;
import com.pelvaro.client.gui.ReceiverConfigManager;
import com.pelvaro.client.profilemanager.profileproxy.SettingsProxy;
import com.pelvaro.cck.jsse.ssl.ClientCertificateSelector;
import com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.X509TrustManager;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * Only static members are offered, and the private constructor below keeps the class from being
 * instantiated.
 */
public class HttpClientHelper {
	/**
	 * Tag passed to android.util.Log by getProtocolNumber.
	 */
	static public final String TAG = "HttpClientHelper";
	/**
	 * Adds cookie-store and reuse-strategy accessors to HttpClient so the redirect and logging
	 * wrappers can forward them; ExtendedDefaultHttpClient gets working versions from
	 * DefaultHttpClient.
	 */
	public interface IExtendedHttpClient extends HttpClient{
		ConnectionReuseStrategy getConnectionReuseStrategy();
		void setCookieStore(CookieStore cookieStore);
		void setReuseStrategy(ConnectionReuseStrategy strategy);
		CookieStore getCookieStore();
	}
	public enum HttpClientType{
		HttpClientIgnoreCertErrors,
		HttpClientRespectCertErrors
	}
	private HttpClientHelper(){}
	public static X509TrustManager AcceptAllTrustManager = new X509TrustManager() {
		private X509Certificate[] m_emptyCertificateList = new X509Certificate[0];
		public void checkClientTrusted(X509Certificate[] chain,
				String authType) throws CertificateException {}
		public void checkServerTrusted(X509Certificate[] chain,
				String authType) throws CertificateException {}
		public X509Certificate[] getAcceptedIssuers() {return m_emptyCertificateList;}
	};
	/**
	 * Builds a client whose https scheme uses the library's STRICT_HOSTNAME_VERIFIER; a null
	 * userAgentString falls back to UserAgentHelper, and the result is wrapped for redirects and
	 * then for logging.
	 */
	public static IExtendedHttpClient createHttpClientWithPlatformCertChecksOnly(int connectTimeout,
			 int socketReadTimeout,
			 String userAgentString)
	{
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, socketReadTimeout);
		if (null != userAgentString)
			HttpProtocolParams.setUserAgent(httpParams, userAgentString);
		else
			HttpProtocolParams.setUserAgent(httpParams, UserAgentHelper.instance().getUserAgentString());
		// With library redirects off, a 3xx response is returned by DefaultHttpClient itself, and
		// following it is left to the wrapper added by wrapAsAutoRedirectingClient.
		HttpClientParams.setRedirecting(httpParams, false);
		
		//strict mode checks the certificates for proper host name
		IHttpClientSocketFactory<SSLSocketFactory> socketFactory = 
			IHttpClientSocketFactory.Factory.createApacheSSLSocketFactory(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme(Http, PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme(Https, socketFactory, 443));
		
		// A thread-safe, pooling connection manager lets one returned client serve requests from
		// several threads.
		ExtendedDefaultHttpClient client = new ExtendedDefaultHttpClient(new ThreadSafeClientConnManager(httpParams, registry), httpParams);
		addGzipInterceptor(client);
		// The logging decorator is outermost, so it records the calls the caller makes on the
		// returned object, and getHttpClientLogger increments the shared counter once per built
		// client.
		return wrapWithLogging(ExtendedDefaultHttpClient.wrapAsAutoRedirectingClient(client), getHttpClientLogger(), "createHttpClientWithPlatformCertChecksOnly()");
	}
	
	/**
	 * Same construction as the builder above, except that host names are checked by an
	 * X509CtxStrictHostNameVerifier built from domainName.
	 */
	public static IExtendedHttpClient createHttpClientWithPlatformCertChecksAndStrictHostNameVerifier(int connectTimeout,
			 																																														int socketReadTimeout,
			 																																														String userAgentString,
			 																																														String domainName)
	{
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, socketReadTimeout);
		HttpProtocolParams.setUserAgent(httpParams, userAgentString != null ? userAgentString : UserAgentHelper.instance().getUserAgentString());
		HttpClientParams.setRedirecting(httpParams, false);
		
		//strict mode checks the certificates for proper host name
		IHttpClientSocketFactory<SSLSocketFactory> socketFactory = 
			IHttpClientSocketFactory.Factory.createApacheSSLSocketFactory(new X509CtxStrictHostNameVerifier(domainName));
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme(Http, PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme(Https, socketFactory, 443));
		
		ExtendedDefaultHttpClient client = new ExtendedDefaultHttpClient(new ThreadSafeClientConnManager(httpParams, registry), httpParams);
		addGzipInterceptor(client);
		return wrapWithLogging(ExtendedDefaultHttpClient.wrapAsAutoRedirectingClient(client), getHttpClientLogger(), "createHttpClientWithPlatformCertChecksAndStrictHostNameVerifier()");
	}
	
	/**
	 * Delegates to the five-argument overload with gzip turned on, then adds the redirect and
	 * logging wrappers that the overload leaves off.
	 */
	public static IExtendedHttpClient createHttpClient(int connectTimeoutMs,
			 int socketReadTimeoutMs,
			 String userAgentString,
			 X509TrustManager trustManager)
	{
		IExtendedHttpClient httpClient =  createHttpClient(connectTimeoutMs, 
				socketReadTimeoutMs, 
				userAgentString, 
				trustManager,
				true);
		return wrapWithLogging(ExtendedDefaultHttpClient.wrapAsAutoRedirectingClient(httpClient), getHttpClientLogger(), "createHttpClient()");
	}

	
	/**
	 * Trust decisions for https come from the given trustManager through
	 * createJavaSSLSocketFactory. The client is returned bare, with no redirect or logging
	 * wrapper, so with redirects disabled in params a 3xx response reaches the caller unchanged.
	 */
	public static IExtendedHttpClient createHttpClient(int connectTimeout,
											 int socketReadTimeout,
											 String userAgentString,
											 X509TrustManager trustManager,
											 boolean useGzip)
	{
		IHttpClientSocketFactory<javax.net.ssl.SSLSocketFactory> socketFactory = 
			IHttpClientSocketFactory.Factory.createJavaSSLSocketFactory(trustManager);
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme(Http, PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme(Https, socketFactory, 443));
		
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, socketReadTimeout);
		HttpProtocolParams.setUserAgent(httpParams, userAgentString != null ? userAgentString : UserAgentHelper.instance().getUserAgentString());
		HttpClientParams.setRedirecting(httpParams, false);
		
		ThreadSafeClientConnManager tsccm = new ThreadSafeClientConnManager(httpParams, registry)
		{
			@Override
			protected void finalize() throws Throwable {
				new Thread() {
					@Override
					public void run() {
						try {
							super.finalize();
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		};
		ExtendedDefaultHttpClient client = new ExtendedDefaultHttpClient(tsccm, httpParams);
		if (useGzip)
			addGzipInterceptor(client);
		return client;
	}
	/**
	 * The TLS factory comes from getSocketFactory() and has certSelector set on it before use.
	 * Unlike the other builders, this one does not set the protocol version and passes
	 * userAgentString to setUserAgent with no fallback.
	 */
	public static IExtendedHttpClient createSmartCardAuthenticatingHttpClient(final int connectTimeout,
															final int socketReadTimeout,
															final String userAgentString,
															final ClientCertificateSelector certSelector)
	{
	CitrixSSLSocketFactory socketFactory = CitrixSSLSocketFactory.getSocketFactory();
	socketFactory.setClientCertificateSelector(certSelector);

	SchemeRegistry registry = new SchemeRegistry();
	registry.register(new Scheme(Http, PlainSocketFactory.getSocketFactory(), 80));
	// Wrapping in SmartcardSocketFactory adapts the factory to Apache's LayeredSocketFactory, and
	// GetSmartcardCertificateSelector relies on this wrapper type to find certSelector again.
	registry.register(new Scheme(Https, new SmartcardSocketFactory(socketFactory), 443));

	HttpParams httpParams = new BasicHttpParams();

	HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
	HttpConnectionParams.setSoTimeout(httpParams, socketReadTimeout);
	HttpProtocolParams.setUserAgent(httpParams, userAgentString);

	HttpClientParams.setRedirecting(httpParams, false);

	ExtendedDefaultHttpClient client = new ExtendedDefaultHttpClient(new ThreadSafeClientConnManager(httpParams, registry), httpParams);
	addGzipInterceptor(client);
	return wrapWithLogging(ExtendedDefaultHttpClient.wrapAsAutoRedirectingClient(client), getHttpClientLogger(), "createSmartCardAuthenticatingHttpClient()");
	}
   
	/**
	 * Adapter that opens a plain TCP connection and then layers TLS over it through the wrapped
	 * factory, so timeouts from HttpParams apply before the handshake starts.
	 */
	private static class SmartcardSocketFactory implements org.apache.http.conn.scheme.LayeredSocketFactory
	{
		/**
		 * Package-visible so GetSmartcardCertificateSelector can reach the wrapped factory's
		 * certificate selector.
		 */
		final CitrixSSLSocketFactory citrixFactory;

		SmartcardSocketFactory(CitrixSSLSocketFactory citrixFactory)
		{
			this.citrixFactory = citrixFactory;
		}

		public java.net.Socket createSocket() throws IOException
		{
			return citrixFactory.createSocket();
		}

		public java.net.Socket createSocket(java.net.Socket socket, String host, int port, boolean autoClose) throws IOException
		{
			return citrixFactory.createSocket(socket, host, port, autoClose);
		}

		/**
		 * Binds only when a local address or a positive port is asked for; Math.max turns a
		 * negative port into 0, meaning any port. For example, localAddress null with localPort -1
		 * skips binding, while a set address with localPort -1 binds that address on port 0.
		 */
		public java.net.Socket connectSocket(java.net.Socket sock, String host, int port, java.net.InetAddress localAddress, int localPort, HttpParams params) throws IOException
		{
			java.net.Socket plain = new java.net.Socket();
			if (localAddress != null || localPort > 0)
				plain.bind(new java.net.InetSocketAddress(localAddress, Math.max(localPort, 0)));
			// The connect timeout comes from the params, and 0 means no limit for java.net.Socket.
			// The read timeout is set on the plain socket before TLS is layered, so handshake
			// reads are bounded too.
			plain.connect(new java.net.InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
			plain.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			// Passing autoClose true makes closing the TLS socket also close the plain socket
			// under it.
			return createSocket(plain, host, port, true);
		}

		/**
		 * Every socket from this factory is reported as secure, matching its registration under
		 * the https scheme.
		 */
		public boolean isSecure(java.net.Socket sock)
		{
			return true;
		}
	}

	/**
	 * Adds two interceptors. The request side adds Accept-Encoding: gzip only when the request
	 * carries no Accept-Encoding header, so a caller's own value is kept. The response side checks
	 * every element of the entity's Content-Encoding, case-insensitively. For example, "deflate,
	 * GZIP" has elements deflate and GZIP, and the second one matches.
	 */
	private static void addGzipInterceptor(DefaultHttpClient httpClient) //internal
	{
		httpClient.addRequestInterceptor(new HttpRequestInterceptor()
			{
			    @Override
				public void process(HttpRequest request, HttpContext context) throws HttpException, IOException
			    {
			        if (!request.containsHeader(AcceptEncodingHeader))
			            request.addHeader(AcceptEncodingHeader, GzipEncoding);
			    }
			});
		
		httpClient.addResponseInterceptor(new HttpResponseInterceptor()
			{
			    @Override
				public void process(HttpResponse response, HttpContext context) throws HttpException, IOException
			    {
			        HttpEntity entity = response.getEntity();
			        if (null != entity)
			        {
			            Header ceheader = entity.getContentEncoding();
			            if (null != ceheader)
			            {
			                HeaderElement[] codecs = ceheader.getElements();
			                for (HeaderElement codec : codecs)
                            if (GzipEncoding.equalsIgnoreCase(codec.getName()))
                            {
                                // Replaces the entity with a decompressing one; the response's
                                // headers are not changed here.
                                response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                                // Returning on the first match wraps the entity only once, even if
                                // gzip is listed twice.
                                return;
                            }
			            }
			        }
			    }
			});
	}
	public static void setSocketFactoryCommonName(HttpClient httpClient, String hostCommonName) throws IOException
	{
	}
	/**
	 * Reads the https scheme through the client's connection manager, so it also works on
	 * logging-wrapped clients, which forward getConnectionManager unwrapped. It returns null for
	 * clients not built by createSmartCardAuthenticatingHttpClient. Apache's
	 * SchemeRegistry.getScheme(String) throws IllegalStateException if no https scheme is
	 * registered.
	 */
	public static ClientCertificateSelector GetSmartcardCertificateSelector(HttpClient httpClient){
		Scheme httpsScheme = httpClient.getConnectionManager().getSchemeRegistry().getScheme("https");
		SocketFactory socketFactory = httpsScheme.getSocketFactory();
		if (null != socketFactory && (socketFactory instanceof SmartcardSocketFactory))
			return ((SmartcardSocketFactory)socketFactory).citrixFactory.getClientCertificateSelector();
		return null;
	}
	/**
	 * A nonzero value from the configuration file wins, and only 0 makes it read the user's
	 * setting. For example, config 0 and user setting 5 logs "0x5 from user's settings" and
	 * returns 5; whatever the user setting returns, 0 included, is returned as is.
	 */
	public static int getProtocolNumber()
	{
		int cf_pv = ReceiverConfigManager.getConfig().getSslSdkProtocolNumber();
		if (cf_pv != 0){
			Log.i(TAG, "SslSdkProtocolNumber value is 0x" + Integer.toHexString(cf_pv) + " from configuration file");
		}
		else
		{
			SettingsProxy sp = new SettingsProxy();
			int us_pv = sp.getSSLSDLTlsvSetting();
			Log.i(TAG, "SslSdkProtocolNumber value is 0x" + Integer.toHexString(us_pv) + " from user's settings");
			cf_pv = us_pv;
		}

		return cf_pv;
	}
	
	
	
	
	/////////////////////////
	// begin URI helpers  ///
	/////////////////////////
	
	final private static String AcceptEncodingHeader = "Accept-Encoding";
	final private static String GzipEncoding = "gzip";
	/**
	 * Scheme names used both for the SchemeRegistry entries and as the default protocol of
	 * addressToUri.
	 */
	final private static String Http = "http";
	final private static String Https = "https";
	/**
	 * Each wrapWithLogging overload checks for its own type name here and returns its argument
	 * unchanged when the name is absent, so removing a name turns off just that decorator.
	 */
	private static final Set<String> s_httpClassesToWrap = new HashSet<String>();

	/**
	 * All seven names are added, so every decorator below is active.
	 */
	static
	{
		// Names of the Http* classes whose instances are wrapped with logging decorators
		s_httpClassesToWrap.addAll(Arrays.asList("HttpClient", "HttpRequest", "HttpUriRequest", "HttpResponse", "HttpParams", "StatusLine", "CookieStore"));
	}

	/**
	 * Uses the given protocol and port defaults with no path rules, so an address with no path, or
	 * just "/", gets a null path. A URISyntaxException is rethrown as MalformedURLException
	 * carrying its message, and toURL() can itself throw MalformedURLException for a protocol with
	 * no handler.
	 */
	public static URL addressToUrl(final String httpAddress, final String defaultProtocol, final int defaultPort) throws MalformedURLException
	{
		try
		{
			return addressToUri(httpAddress, defaultProtocol, defaultPort, null, null, null).toURL();
		}
		catch (URISyntaxException e)
		{
			throw new MalformedURLException("Syntax error in path: " + e.getMessage());
		}
	}

	private static String ensureHostnameIsValidOrThrow(final String theHostName) throws URISyntaxException
	{
		// hostname may contain a trailing dot
		//  Each label must 1-63 chars long inclusive
		//  Each label may contain only letters, digits or dash

		String hostName = theHostName;

		if (hostName.length() > 253)
			throw new URISyntaxException(hostName, "Hostname is too long");

		if (hostName.endsWith("."))
			hostName = hostName.substring(0, hostName.length() - 1);

		// Without the limit, "a.b.." (which becomes "a.b." after one trailing dot is removed)
		// would split into "a" and "b" and pass; with it, the third, empty label is kept and
		// rejected.
		String[] labels = hostName.split("\\.", -1);  // -1 to keep trailing empty labels
		for (String label : labels)
		{
			if (    label.isEmpty()
				 || label.length() > 63
			     || !label.matches("^[-0-9A-Za-z][-0-9A-Za-z]*$")
			   )
			{
				throw new URISyntaxException(label, "Label is empty, too long, or contains invalid characters");
			}
		}
		return theHostName;
	}

	/**
	 * Translates the given address into a URI, using https where no protocol is given.
	 * Any fragment indicated by a '#' is kept as the URI fragment.
	 */
	public static URI addressToUri(String httpAddress) throws URISyntaxException
	{
		return addressToUri(httpAddress, Https, -1, null, null, null);
	}

	/**
	 * Translates the given address into a URI, adding protocol and path where they are missing and defaultable.
	 * Any fragment indicated by a '#' is kept as the URI fragment.
	 *
	 * @param httpAddress the address which may or may not include a fully qualified URI (with protocol, host, port, path)
	 * @param defaultProtocol if defaulting is needed, the protocol to default to
	 * @param defaultPath the server path to default to, also appended as a suffix to an existing path that lacks it
	 * @return a URI derived from the given parameters
	 * @throws URISyntaxException if the address cannot be parsed
	 */
	public static URI addressToUri(String httpAddress, String defaultProtocol, String defaultPath) throws URISyntaxException
	{
		int port = -1;
		// defaultPath serves as both default and suffix. With "/app", "srv" becomes path "/app",
		// "srv/base" becomes "/base/app", and "srv/base/app/x" stays unchanged because it already
		// contains "/app".
		return addressToUri(httpAddress, defaultProtocol, port, defaultPath, null, defaultPath);
	}

	/**
	 * Translates the given address into a URI, adding protocol, port, and path where they are missing and defaultable.
	 * Any fragment indicated by a '#' is kept as the URI fragment.
	 *
	 * @param httpAddress the address which may or may not include a fully qualified URI (with protocol, host, port, path)
	 * @param defaultProtocol if defaulting is needed, the protocol to default to
	 * @param defaultPort if defaulting is needed, the server port to default to
	 * @param defaultPath if defaulting is needed, the server path to default to
	 * @param overridePath this path is always used in place of any path found
	 * @param pathSuffix a suffix to append to the existing path
	 * @return a URI derived from the given parameters
	 * @throws URISyntaxException if the address cannot be parsed
	 */
	public static URI addressToUri(	String httpAddress,
											String defaultProtocol,
											int defaultPort,
											String defaultPath,
											String overridePath,
											String pathSuffix) throws URISyntaxException
	{
		final String originalHttpAddress = httpAddress;
		httpAddress = httpAddress.trim();

		String fragment = null;
		// Splitting at the first '#' before anything else keeps any '/', '?' or '@' after it
		// inside the fragment; for example, "h/a#b/c" has path "/a" and fragment "b/c".
		int hashIndex = httpAddress.indexOf('#');  //  "xxx#y/z"  -- fragment
		if (hashIndex != -1)
		{
			fragment = httpAddress.substring(hashIndex+1);
			httpAddress = httpAddress.substring(0, hashIndex);
		}
		String protocol = defaultProtocol;
		// This needs at least one character and no colon before "://". So "host:8080/x" keeps the
		// default protocol, and an explicit protocol is copied as written; for example, "HTTP" is
		// not lowercased. Adding 3 skips the "://" itself.
		if (httpAddress.matches("^[^:][^:]*://.*$"))    // [protocol] "xxx://.."  --- xxx
		{
			protocol = httpAddress.substring(0, httpAddress.indexOf(':'));
			httpAddress = httpAddress.substring(protocol.length() + 3);
		}
		String path;
		String authority;
		String user = null;
		int port = defaultPort;
		String host;
		{
			// Searching after the protocol is removed means the first '/' ends the authority, and
			// the path keeps its leading slash. An address like "host?x=1" has no slash, so '?'
			// stays in the host and fails validation.
			int slashIndex = httpAddress.indexOf('/');
			if (slashIndex == -1)
			{
				authority = httpAddress;   // [host]
				path = "";
			}
			else
			{
				authority = httpAddress.substring(0, slashIndex);  // [host] with optional [port] and [userinfo]
				path = httpAddress.substring(authority.length());  // path (starts with '/')
			}
			// The first '@' ends the user info, which is passed to the URI constructor as is. A
			// second '@' stays in the authority and makes host validation fail.
			int atIndex = authority.indexOf('@');  // [user info]   ----  "xxx@y/z"  xxx
			if (atIndex != -1)
			{
				user = authority.substring(0, atIndex);
				authority = authority.substring(atIndex + 1);
			}
			// The first ':' in the authority starts the port. "host:" makes parseInt("") fail,
			// which is rethrown with the whole original address. The number is not range-checked
			// in this method.
			int portIndex = authority.indexOf(':');    //[port]        ----- "x:nnn/y"   nnn
			if (portIndex == -1)
			{
				host = authority;
				host = ensureHostnameIsValidOrThrow(host);
			}
			else
			{
				host = authority.substring(0, portIndex);   // host
				host = ensureHostnameIsValidOrThrow(host);
				int portStartIndex = portIndex + 1;
				try
				{
					port = Integer.parseInt(authority.substring(portStartIndex));
				}
				catch (NumberFormatException e)
				{
					throw new URISyntaxException(originalHttpAddress, "Invalid port number: " + e.getMessage());
				}
			}
		}
		String query = null;
		{
			// The query is searched only within the path, so it is cut at the first '?' after the
			// first '/'.
			int queryIndex = path.indexOf('?');
			if (queryIndex != -1)
			{
				query = path.substring(queryIndex + 1);
				path = path.substring(0, queryIndex);
			}
		}

		// overridePath always wins. Otherwise, a path of "" or "/" takes defaultPath, which may be
		// null. Otherwise, the suffix is appended when it is not already a substring anywhere in
		// the path. For example, "/application/x" with suffix "/app" is left alone because it
		// contains "/app".
		if (null != overridePath)
			path = overridePath;
		else if (path.length() < 2)
			path = defaultPath;
		else if (    null != pathSuffix
				  && !pathSuffix.isEmpty()
				  && !path.contains(pathSuffix))
		{
			path +=  pathSuffix;
		}

		// The multi-argument URI constructor quotes characters that are illegal in each component.
		// It throws URISyntaxException when a scheme is given with a relative path, for example an
		// overridePath without a leading '/'.
		return new URI(protocol, user, host, port, path, query, fragment);

	}



	/////////////////////////
	// end URI helpers     //
	/////////////////////////


	/////////////////////////
	// begin logging       //
	/////////////////////////


	private static LogHelper.ILogger getHttpClientLogger()
	{
		// Each call builds a new INFO-level logger named "HttpClient:N", where N comes from the
		// shared counter and the first client gets 1, and passes 2097152 as the size argument.
		return LogHelper.getLogger(Log.INFO, 1024L * 1024L * 2L /*2 meg*/, "HttpClient:" + s_clientCounter.incrementAndGet());
	}

	/**
	 * The atomic increment gives distinct numbers even when clients are created on several threads
	 * at once.
	 */
	private static final AtomicInteger s_clientCounter = new AtomicInteger(0);

	/**
	 * Prefixes each line with the decorated type's name, so "getParams()" is logged as
	 * "HttpParams.getParams()".
	 */
	private static ILogger wrapLoggerWithClassName(final ILogger baseLogger, final String className)
	{
		return new ILogger() {
			@Override
			public void log(String text)
			{
				baseLogger.log(className + "." + text);
			}
		};
	}

	/**
	 * Returns httpClient unchanged when "HttpClient" is absent from the set or baseLogger is null,
	 * because Optional.ofNullable then yields empty and orElse supplies the original. Otherwise it
	 * builds one indenting logger that is shared by the client decorator and by every request,
	 * response, params and cookie-store decorator made from it.
	 */
	public static IExtendedHttpClient wrapWithLogging(final IExtendedHttpClient httpClient, final ILogger baseLogger, final String comment)
	{
		return (!s_httpClassesToWrap.contains("HttpClient")) ? httpClient :

			// If logger is not null, we must wrap. Conversely, if it's null, then the decorator is NOT useful.
			Optional.ofNullable(baseLogger == null ? null :

				new ILogger() {

					{
						// The instance initializer writes one line when the decorator is created,
						// naming the builder passed in as comment.
						baseLogger.log(" created by helper " + comment);
					}

					// Only leading slices of this space string are used: a line containing
					// "returned" lowers the depth, any other line raises it. Trace: depth 0, then
					// "execute_2(...)" prints "->" with no indent and sets depth 1.
					// "getStatusLine()" prints one space and "->", setting depth 2. Its "returned"
					// line prints one space and "<-". "execute_2() returned" prints "<-" with no
					// indent, so each call lines up with its return.
					private static final String m_indent = "                                                                   ";
					private int m_depth = 0;
					@SuppressWarnings("synthetic-access")
					@Override
					public synchronized void log(String text) {
						final int depth = m_depth + ((text.contains("returned")) ? -1 : 1);
						baseLogger.log(m_indent.substring(0, depth > m_depth ? m_depth : depth) + (depth > m_depth ? "->" : "<-") + text);
						m_depth = depth;
					}})
				.map(extendedLogger -> (IExtendedHttpClient)new IExtendedHttpClient() {

					final ILogger logger = wrapLoggerWithClassName(extendedLogger, "HttpClient");

					@Override
					public HttpResponse execute(HttpUriRequest arg0) throws IOException, ClientProtocolException {
						// The request is wrapped only for logging: its toString gives the method
						// and URI without extra trace lines, and getAllHeaders below only adds a
						// line listing the headers. The original arg0 is what the client executes,
						// so the client's own calls on the request are not traced.
						HttpUriRequest httpurirequest_ = wrapWithLogging(arg0, extendedLogger);
						logger.log("execute_2(" + httpurirequest_ + ")");
						httpurirequest_.getAllHeaders();
						HttpResponse result = wrapWithLogging(httpClient.execute(arg0), extendedLogger);
						logger.log("execute_2() returned " + result);
						return result;
					}

					@Override
					public CookieStore getCookieStore() {
						logger.log("getCookieStore()");
						CookieStore result = httpClient.getCookieStore();
						logger.log("getCookieStore() returned " + result);
						// The log line shows the unwrapped store, while the caller receives a
						// decorator whose later calls are traced under the same logger.
						return wrapWithLogging(result, extendedLogger);
					}

					@Override
					public ConnectionReuseStrategy getConnectionReuseStrategy() {
						logger.log("getConnectionReuseStrategy()");
						ConnectionReuseStrategy connectionreusestrategy_ = httpClient.getConnectionReuseStrategy();
						logger.log("getConnectionReuseStrategy() returned " + connectionreusestrategy_);
						return connectionreusestrategy_;
					}

					@Override
					public void setReuseStrategy(ConnectionReuseStrategy arg0) {
						logger.log("setConnectionReuseStrategy(" + arg0 + ")");
						httpClient.setReuseStrategy(arg0);
						logger.log("setConnectionReuseStrategy() returned");
					}

					@Override
					public void setCookieStore(CookieStore arg0) {
						logger.log("setCookieStore(" + arg0 + ")");
						httpClient.setCookieStore(arg0);
						logger.log("setCookieStore() returned");
					}

					@Override
					public <T> T execute(HttpHost arg0, HttpRequest arg1, ResponseHandler<? extends T> arg2, HttpContext arg3) throws IOException, ClientProtocolException {
						logger.log("execute_1(" + arg0 + ", " + arg1 + ", " + arg2 + ", " + arg3 + ")");
						// The ResponseHandler overloads pass their arguments through unwrapped and
						// log only the arguments and the handler's result.
						T t_ = httpClient.execute(arg0, arg1, arg2, arg3);
						logger.log("execute_1() returned " + t_);
						return t_;
					}

					@Override
					public HttpParams getParams() {
						logger.log("getParams()");
						HttpParams result = wrapWithLogging(httpClient.getParams(), extendedLogger);
						logger.log("getParams() returned " + result);
						return result;
					}

					@Override
					public ClientConnectionManager getConnectionManager() {
						logger.log("getConnectionManager()");
						ClientConnectionManager clientconnectionmanager_ = httpClient.getConnectionManager();
						logger.log("getConnectionManager() returned " + clientconnectionmanager_);
						// The connection manager is returned unwrapped, so
						// GetSmartcardCertificateSelector can still read its scheme registry
						// through this decorator.
						return clientconnectionmanager_;
					}

					@Override
					public HttpResponse execute(HttpUriRequest arg0, HttpContext arg1) throws IOException, ClientProtocolException {
						HttpUriRequest httpurirequest_ = wrapWithLogging(arg0, extendedLogger);
						logger.log("execute_3(" + httpurirequest_ + ", " + arg1 + ")");
						httpurirequest_.getAllHeaders();
						HttpResponse httpresponse_ = wrapWithLogging(httpClient.execute(arg0, arg1), extendedLogger);
						logger.log("execute_3() returned " + httpresponse_);
						return httpresponse_;
					}

					@Override
					public HttpResponse execute(HttpHost arg0, HttpRequest arg1) throws IOException, ClientProtocolException {
						logger.log("execute_4(" + arg0 + ", " + arg1 + ")");
						// Here the request is also wrapped before execution, so the client's own
						// calls on it are traced, and the response is wrapped as well.
						HttpResponse httpresponse_ = wrapWithLogging(httpClient.execute(arg0, wrapWithLogging(arg1, extendedLogger)), extendedLogger);
						logger.log("execute_4() returned " + httpresponse_);
						return httpresponse_;
					}

					@Override
					public HttpResponse execute(HttpHost arg0, HttpRequest arg1, HttpContext arg2) throws IOException, ClientProtocolException {
						logger.log("execute_5(" + arg0 + ", " + arg1 + ", " + arg2 + ")");
						HttpResponse httpresponse_ = wrapWithLogging(httpClient.execute(arg0, wrapWithLogging(arg1, extendedLogger), arg2), extendedLogger);
						logger.log("execute_5() returned " + httpresponse_);
						return httpresponse_;
					}

					@Override
					public <T> T execute(HttpUriRequest arg0, ResponseHandler<? extends T> arg1) throws IOException, ClientProtocolException {
						logger.log("execute_6(" + arg0 + ", " + arg1 + ")");
						T t_ = httpClient.execute(arg0, arg1);
						logger.log("execute_6() returned " + t_);
						return t_;
					}

					@Override
					public <T> T execute(HttpUriRequest arg0, ResponseHandler<? extends T> arg1, HttpContext arg2) throws IOException, ClientProtocolException {
						logger.log("execute_7(" + arg0 + ", " + arg1 + ", " + arg2 + ")");
						T t_ = httpClient.execute(arg0, arg1, arg2);
						logger.log("execute_7() returned " + t_);
						return t_;
					}

					@Override
					public <T> T execute(HttpHost arg0, HttpRequest arg1, ResponseHandler<? extends T> arg2) throws IOException, ClientProtocolException {
						logger.log("execute_8(" + arg0 + ", " + arg1 + ", " + arg2 + ")");
						T t_ = httpClient.execute(arg0, arg1, arg2);
						logger.log("execute_8() returned " + t_);
						return t_;
					}
				}).orElse(httpClient);
	}

	/**
	 * Same logging pattern for a response. getStatusLine and getParams return further decorators,
	 * while the entity, headers and iterators are returned as they are.
	 */
	private static HttpResponse wrapWithLogging(final HttpResponse httpResponse_, final ILogger baseLogger) {
		return (!s_httpClassesToWrap.contains("HttpResponse")) ? httpResponse_:
			Optional.ofNullable(baseLogger)
			.map(extendedLogger-> (HttpResponse)new HttpResponse() {

			final ILogger logger = wrapLoggerWithClassName(baseLogger, "HttpResponse");

			@Override
			public StatusLine getStatusLine() {
				logger.log("getStatusLine()");
				// Wrapping the status line means a caller reading getStatusCode() on it gets a
				// traced line nested one level deeper.
				StatusLine statusline_ = wrapWithLogging(httpResponse_.getStatusLine(), baseLogger);
				logger.log("getStatusLine() returned " + statusline_);
				return statusline_;
			}

			@Override
			public void setStatusLine(StatusLine arg0) {
				logger.log("setStatusLine(" + arg0 + ")");
				httpResponse_.setStatusLine(arg0);
				logger.log("setStatusLine() returned");
			}

			@Override
			public void setStatusLine(ProtocolVersion arg0, int arg1) {
				logger.log("setStatusLine(" + arg0 + ", " + arg1 + ")");
				httpResponse_.setStatusLine(arg0, arg1);
				logger.log("setStatusLine() returned");
			}

			@Override
			public void setStatusLine(ProtocolVersion arg0, int arg1, String arg2) {
				logger.log("setStatusLine(" + arg0 + ", " + arg1 + ", " + arg2 + ")");
				httpResponse_.setStatusLine(arg0, arg1, arg2);
				logger.log("setStatusLine() returned");
			}

			@Override
			public void setStatusCode(int arg0) throws IllegalStateException {
				logger.log("setStatusCode(" + arg0 + ")");
				httpResponse_.setStatusCode(arg0);
				logger.log("setStatusCode() returned");
			}

			@Override
			public void setReasonPhrase(String arg0) throws IllegalStateException {
				logger.log("setReasonPhrase(" + arg0 + ")");
				httpResponse_.setReasonPhrase(arg0);
				logger.log("setReasonPhrase() returned");
			}

			@Override
			public HttpEntity getEntity() {
				logger.log("getEntity()");
				HttpEntity httpentity_ = httpResponse_.getEntity();
				logger.log("getEntity() returned " + httpentity_);
				return httpentity_;
			}

			@Override
			public void setEntity(HttpEntity arg0) {
				logger.log("setEntity(" + arg0 + ")");
				httpResponse_.setEntity(arg0);
				logger.log("setEntity() returned");
			}

			@Override
			public Locale getLocale() {
				logger.log("getLocale()");
				Locale locale_ = httpResponse_.getLocale();
				logger.log("getLocale() returned " + locale_);
				return locale_;
			}

			@Override
			public void setLocale(Locale arg0) {
				logger.log("setLocale(" + arg0 + ")");
				httpResponse_.setLocale(arg0);
				logger.log("setLocale() returned");
			}

			@Override
			public ProtocolVersion getProtocolVersion() {
				logger.log("getProtocolVersion()");
				ProtocolVersion protocolversion_ = httpResponse_.getProtocolVersion();
				logger.log("getProtocolVersion() returned " + protocolversion_);
				return protocolversion_;
			}

			@Override
			public boolean containsHeader(String arg0) {
				logger.log("containsHeader(" + arg0 + ")");
				boolean b_ = httpResponse_.containsHeader(arg0);
				logger.log("containsHeader() returned " + b_);
				return b_;
			}

			@Override
			public Header[] getHeaders(String arg0) {
				logger.log("getHeaders(" + arg0 + ")");
				Header[] header_ = httpResponse_.getHeaders(arg0);
				// Header arrays are logged through headerArrayAsString, because an array's own
				// toString would show only its type and identity.
				logger.log("getHeaders() returned [" + headerArrayAsString(header_) + "]");
				return header_;
			}

			@Override
			public Header getFirstHeader(String arg0) {
				logger.log("getFirstHeader(" + arg0 + ")");
				Header header_ = httpResponse_.getFirstHeader(arg0);
				logger.log("getFirstHeader() returned " + header_);
				return header_;
			}

			@Override
			public Header getLastHeader(String arg0) {
				logger.log("getLastHeader(" + arg0 + ")");
				Header header_ = httpResponse_.getLastHeader(arg0);
				logger.log("getLastHeader() returned " + header_);
				return header_;
			}

			@Override
			public Header[] getAllHeaders() {
				logger.log("getAllHeaders()");
				Header[] header_ = httpResponse_.getAllHeaders();
				logger.log("getAllHeaders() returned [" + headerArrayAsString(header_) + "]");
				return header_;
			}

			@Override
			public void addHeader(Header arg0) {
				logger.log("addHeader(" + arg0 + ")");
				httpResponse_.addHeader(arg0);
				logger.log("addHeader() returned");
			}

			@Override
			public void addHeader(String arg0, String arg1) {
				logger.log("addHeader(" + arg0 + ", " + arg1 + ")");
				httpResponse_.addHeader(arg0, arg1);
				logger.log("addHeader() returned");
			}

			@Override
			public void setHeader(Header arg0) {
				logger.log("setHeader(" + arg0 + ")");
				httpResponse_.setHeader(arg0);
				logger.log("setHeader() returned");
			}

			@Override
			public void setHeader(String arg0, String arg1) {
				logger.log("setHeader(" + arg0 + ", " + arg1 + ")");
				httpResponse_.setHeader(arg0, arg1);
				logger.log("setHeader() returned");
			}

			@Override
			public void setHeaders(Header[] arg0) {
				logger.log("setHeaders( [" + headerArrayAsString(arg0) + "] )");
				httpResponse_.setHeaders(arg0);
				logger.log("setHeaders() returned");
			}

			@Override
			public void removeHeader(Header arg0) {
				logger.log("removeHeader(" + arg0 + ")");
				httpResponse_.removeHeader(arg0);
				logger.log("removeHeader() returned");
			}

			@Override
			public void removeHeaders(String arg0) {
				logger.log("removeHeaders(" + arg0 + ")");
				httpResponse_.removeHeaders(arg0);
				logger.log("removeHeaders() returned");
			}

			@Override
			public HeaderIterator headerIterator() {
				logger.log("headerIterator()");
				HeaderIterator headeriterator_ = httpResponse_.headerIterator();
				logger.log("headerIterator() returned " + headeriterator_);
				return headeriterator_;
			}

			@Override
			public HeaderIterator headerIterator(String arg0) {
				logger.log("headerIterator(" + arg0 + ")");
				HeaderIterator headeriterator_ = httpResponse_.headerIterator(arg0);
				logger.log("headerIterator() returned " + headeriterator_);
				return headeriterator_;
			}

			@Override
			public HttpParams getParams() {
				logger.log("getParams()");
				HttpParams httpparams_ = wrapWithLogging(httpResponse_.getParams(), baseLogger);
				logger.log("getParams() returned " + httpparams_);
				return httpparams_;
			}

			@Override
			public void setParams(HttpParams arg0) {
				logger.log("setParams(" + arg0 + ")");
				httpResponse_.setParams(arg0);
				logger.log("setParams() returned");
			}
		}).orElse(httpResponse_);
	}

	/**
	 * Setters and copy() return what the underlying params return, unwrapped, so chained calls on
	 * that returned object are not traced.
	 */
	private static HttpParams wrapWithLogging(final HttpParams httpParams_, final ILogger baseLogger)
	{
		return !s_httpClassesToWrap.contains("HttpParams") ? httpParams_ :
			Optional.ofNullable(baseLogger).map(logger -> (HttpParams)new HttpParams() {

			final ILogger logger = wrapLoggerWithClassName(baseLogger, "HttpParams");


			@Override
			public Object getParameter(String arg0) {
				logger.log("getParameter(" + arg0 + ")");
				Object obj_ = httpParams_.getParameter(arg0);
				logger.log("getParameter() returned " + obj_);
				return obj_;
			}

			@Override
			public HttpParams setParameter(String arg0, Object arg1) {
				logger.log("setParameter(" + arg0 + ", " + arg1 + ")");
				HttpParams httpparams_ = httpParams_.setParameter(arg0, arg1);
				logger.log("setParameter() returned " + httpparams_);
				return httpparams_;
			}

			@Override
			public HttpParams copy() {
				logger.log("copy()");
				HttpParams httpparams2_ = httpParams_.copy();
				logger.log("copy() returned " + httpparams2_);
				return httpparams2_;
			}

			@Override
			public boolean removeParameter(String arg0) {
				logger.log("removeParameter(" + arg0 + ")");
				boolean b2_ = httpParams_.removeParameter(arg0);
				logger.log("removeParameter() returned " + b2_);
				return b2_;
			}

			@Override
			public long getLongParameter(String arg0, long arg1)
			{
				logger.log("getLongParameter(" + arg0 + ", " + arg1 + ")");
				long l_ = httpParams_.getLongParameter(arg0, arg1);
				logger.log("getLongParameter() returned " + l_);
				return l_;
			}

			@Override
			public HttpParams setLongParameter(String arg0, long arg1) {
				logger.log("setLongParameter(" + arg0 + ", " + arg1 + ")");
				HttpParams httpparams_ = httpParams_.setLongParameter(arg0, arg1);
				logger.log("setLongParameter() returned " + httpparams_);
				return httpparams_;
			}

			@Override
			public int getIntParameter(String arg0, int arg1)
			{
				logger.log("getIntParameter(" + arg0 + ", " + arg1 + ")");
				int i_ = httpParams_.getIntParameter(arg0, arg1);
				logger.log("getIntParameter() returned " + i_);
				return i_;
			}

			@Override
			public HttpParams setIntParameter(String arg0, int arg1) {
				logger.log("setIntParameter(" + arg0 + ", " + arg1 + ")");
				HttpParams httpparams_ = httpParams_.setIntParameter(arg0, arg1);
				logger.log("setIntParameter() returned " + httpparams_);
				return httpparams_;
			}

			@Override
			public double getDoubleParameter(String arg0, double arg1)
			{
				logger.log("getDoubleParameter(" + arg0 + ", " + arg1 + ")");
				double double_ = httpParams_.getDoubleParameter(arg0, arg1);
				logger.log("getDoubleParameter() returned " + double_);
				return double_;
			}

			@Override
			public HttpParams setDoubleParameter(String arg0, double arg1) {
				logger.log("setDoubleParameter(" + arg0 + ", " + arg1 + ")");
				HttpParams httpparams_ = httpParams_.setDoubleParameter(arg0, arg1);
				logger.log("setDoubleParameter() returned " + httpparams_);
				return httpparams_;
			}

			@Override
			public boolean getBooleanParameter(String arg0, boolean arg1)
			{
				logger.log("getBooleanParameter(" + arg0 + ", " + arg1 + ")");
				boolean b_ = httpParams_.getBooleanParameter(arg0, arg1);
				logger.log("getBooleanParameter() returned " + b_);
				return b_;
			}

			@Override
			public HttpParams setBooleanParameter(String arg0, boolean arg1) {
				logger.log("setBooleanParameter(" + arg0 + ", " + arg1 + ")");
				HttpParams httpparams_ = httpParams_.setBooleanParameter(arg0, arg1);
				logger.log("setBooleanParameter() returned " + httpparams_);
				return httpparams_;
			}

			@Override
			public boolean isParameterTrue(String arg0) {
				logger.log("isParameterTrue(" + arg0 + ")");
				boolean b_ = httpParams_.isParameterTrue(arg0);
				logger.log("isParameterTrue() returned " + b_);
				return b_;
			}

			@Override
			public boolean isParameterFalse(String arg0) {
				logger.log("isParameterFalse(" + arg0 + ")");
				boolean b_ = httpParams_.isParameterFalse(arg0);
				logger.log("isParameterFalse() returned " + b_);
				return b_;
			}}).orElse(httpParams_);
	}

	/**
	 * toString reads the underlying line directly instead of through the logging getters, so
	 * building the "returned" message in getStatusLine adds no nested lines and does not disturb
	 * the indent depth.
	 */
	private static  StatusLine wrapWithLogging(final StatusLine statusLine_, final ILogger baseLogger) {
		return !s_httpClassesToWrap.contains("StatusLine") ? statusLine_:
		Optional.ofNullable(baseLogger)
		.map(logger-> (StatusLine)new StatusLine()
			{

			final ILogger logger=wrapLoggerWithClassName(baseLogger, "StatusLine");
			@Override
			public String toString() {
				// A 200 reply prints as "( ProtocolVersion=HTTP/1.1 StatusCode=200 Reason=OK )".
				return "( ProtocolVersion=" + statusLine_.getProtocolVersion() + " StatusCode=" + statusLine_.getStatusCode() + " Reason=" + statusLine_.getReasonPhrase() +" )";

			}

			@Override
			public ProtocolVersion getProtocolVersion() {
				logger.log("getProtocolVersion()");
				ProtocolVersion prot_ver = statusLine_.getProtocolVersion();
				logger.log("getProtocolVersion() returned " + prot_ver);
				return prot_ver;
			}

			@Override
			public int getStatusCode() {
				logger.log("getStatusCode()");
				int status_code = statusLine_.getStatusCode();
				logger.log("getStatusCode() returned " + status_code);
				return status_code;
			}

			@Override
			public String getReasonPhrase() {
				logger.log("getReasonPhrase()");
				String reason = statusLine_.getReasonPhrase();
				logger.log("getReasonPhrase() returned " + reason);
				return reason;
			} }).orElse(statusLine_);

	}

	/**
	 * Same logging pattern for a URI request. getParams returns a params decorator, and abort() is
	 * forwarded, so an abort is traced too.
	 */
	private static HttpUriRequest wrapWithLogging(final HttpUriRequest httpUriRequest_, final ILogger baseLogger) {
		return !s_httpClassesToWrap.contains("HttpUriRequest") ? httpUriRequest_:
		Optional.ofNullable(baseLogger)
		.map(logger -> (HttpUriRequest)new HttpUriRequest()
		{

			final ILogger logger = wrapLoggerWithClassName(baseLogger, "HttpUriRequest");

			@Override
			public String toString() {
				// Reads the method and URI directly for the same reason as StatusLine.toString:
				// logging this object must not itself emit getMethod or getURI lines.
				return "( Method=" + httpUriRequest_.getMethod() + " URI=" + httpUriRequest_.getURI() + " )";
			}

			@Override
			public String getMethod() {
				logger.log("getMethod()");
				String str_ = httpUriRequest_.getMethod();
				logger.log("getMethod() returned " + str_);
				return str_;
			}

			@Override
			public URI getURI() {
				logger.log("getURI()");
				URI uri_ = httpUriRequest_.getURI();
				logger.log("getURI() returned " + uri_);
				return uri_;
			}

			@Override
			public void abort() throws UnsupportedOperationException {
				logger.log("abort()");
				httpUriRequest_.abort();
				logger.log("abort() returned");
			}

			@Override
			public boolean isAborted() {
				logger.log("isAborted()");
				boolean b_ = httpUriRequest_.isAborted();
				logger.log("isAborted() returned " + b_);
				return b_;
			}

			@Override
			public RequestLine getRequestLine() {
				logger.log("getRequestLine()");
				RequestLine requestline_ = httpUriRequest_.getRequestLine();
				logger.log("getRequestLine() returned " + requestline_);
				return requestline_;
			}

			@Override
			public ProtocolVersion getProtocolVersion() {
				logger.log("getProtocolVersion()");
				ProtocolVersion protocolversion_ = httpUriRequest_.getProtocolVersion();
				logger.log("getProtocolVersion() returned " + protocolversion_);
				return protocolversion_;
			}

			@Override
			public boolean containsHeader(String arg0) {
				logger.log("containsHeader(" + arg0 + ")");
				boolean b_ = httpUriRequest_.containsHeader(arg0);
				logger.log("containsHeader() returned " + b_);
				return b_;
			}

			@Override
			public Header[] getHeaders(String arg0) {
				logger.log("getHeaders(" + arg0 + ")");
				Header[] header_ = httpUriRequest_.getHeaders(arg0);
				logger.log("getHeaders() returned [" + headerArrayAsString(header_) + "]");
				return header_;
			}

			@Override
			public Header getFirstHeader(String arg0) {
				logger.log("getFirstHeader(" + arg0 + ")");
				Header header_ = httpUriRequest_.getFirstHeader(arg0);
				logger.log("getFirstHeader() returned " + header_);
				return header_;
			}

			@Override
			public Header getLastHeader(String arg0) {
				logger.log("getLastHeader(" + arg0 + ")");
				Header header_ = httpUriRequest_.getLastHeader(arg0);
				logger.log("getLastHeader() returned " + header_);
				return header_;
			}

			@Override
			public Header[] getAllHeaders() {
				logger.log("getAllHeaders()");
				Header[] headers_ = httpUriRequest_.getAllHeaders();
				logger.log("getAllHeaders() returned [" + headerArrayAsString(headers_) + "]");
				return headers_;
			}

			@Override
			public void addHeader(Header arg0) {
				logger.log("addHeader(" + arg0 + ")");
				httpUriRequest_.addHeader(arg0);
				logger.log("addHeader() returned");
			}

			@Override
			public void addHeader(String arg0, String arg1) {
				logger.log("addHeader(" + arg0 + ", " + arg1 + ")");
				httpUriRequest_.addHeader(arg0, arg1);
				logger.log("addHeader() returned");
			}

			@Override
			public void setHeader(Header arg0) {
				logger.log("setHeader(" + arg0 + ")");
				httpUriRequest_.setHeader(arg0);
				logger.log("setHeader() returned");
			}

			@Override
			public void setHeader(String arg0, String arg1) {
				logger.log("setHeader(" + arg0 + ", " + arg1 + ")");
				httpUriRequest_.setHeader(arg0, arg1);
				logger.log("setHeader() returned");
			}

			@Override
			public void setHeaders(Header[] arg0) {
				logger.log("setHeaders( [" + headerArrayAsString(arg0) + "] )");
				httpUriRequest_.setHeaders(arg0);
				logger.log("setHeaders() returned");
			}

			@Override
			public void removeHeader(Header arg0) {
				logger.log("removeHeader(" + arg0 + ")");
				httpUriRequest_.removeHeader(arg0);
				logger.log("removeHeader() returned");
			}

			@Override
			public void removeHeaders(String arg0) {
				logger.log("removeHeaders(" + arg0 + ")");
				httpUriRequest_.removeHeaders(arg0);
				logger.log("removeHeaders() returned");
			}

			@Override
			public HeaderIterator headerIterator() {
				logger.log("headerIterator()");
				HeaderIterator headeriterator_ = httpUriRequest_.headerIterator();
				logger.log("headerIterator() returned " + headeriterator_);
				return headeriterator_;
			}

			@Override
			public HeaderIterator headerIterator(String arg0) {
				logger.log("headerIterator(" + arg0 + ")");
				HeaderIterator headeriterator_ = httpUriRequest_.headerIterator(arg0);
				logger.log("headerIterator() returned " + headeriterator_);
				return headeriterator_;
			}

			@Override
			public HttpParams getParams() {
				logger.log("getParams()");
				HttpParams httpparams_ = wrapWithLogging(httpUriRequest_.getParams(), baseLogger);
				logger.log("getParams() returned " + httpparams_);
				return httpparams_;
			}

			@Override
			public void setParams(HttpParams arg0) {
				logger.log("setParams(" + arg0 + ")");
				httpUriRequest_.setParams(arg0);
				logger.log("setParams() returned");
			} }).orElse(httpUriRequest_);

	}

	/**
	 * Decorates a plain HttpRequest for execute_4 and execute_5 in the same way as the URI-request
	 * decorator, except that it has no URI, method or abort methods.
	 */
	private static HttpRequest wrapWithLogging(final HttpRequest httpRequest_, final ILogger baseLogger) {
		return !s_httpClassesToWrap.contains("HttpRequest") ? httpRequest_ :
		Optional.ofNullable(baseLogger)
		.map(logger -> (HttpRequest)new HttpRequest()
			{

			final ILogger logger = wrapLoggerWithClassName(baseLogger, "HttpRequest");

			@Override
			public RequestLine getRequestLine() {
				logger.log("getRequestLine()");
				RequestLine requestline_ = httpRequest_.getRequestLine();
				logger.log("getRequestLine() returned " + requestline_);
				return requestline_;
			}

			@Override
			public ProtocolVersion getProtocolVersion() {
				logger.log("getProtocolVersion()");
				ProtocolVersion protocolversion_ = httpRequest_.getProtocolVersion();
				logger.log("getProtocolVersion() returned " + protocolversion_);
				return protocolversion_;
			}

			@Override
			public boolean containsHeader(String arg0) {
				logger.log("containsHeader(" + arg0 + ")");
				boolean b_ = httpRequest_.containsHeader(arg0);
				logger.log("containsHeader() returned " + b_);
				return b_;
			}

			@Override
			public Header[] getHeaders(String arg0) {
				logger.log("getHeaders(" + arg0 + ")");
				Header[] header_ = httpRequest_.getHeaders(arg0);
				logger.log("getHeaders() returned [" + headerArrayAsString(header_) + "]");
				return header_;
			}

			@Override
			public Header getFirstHeader(String arg0) {
				logger.log("getFirstHeader(" + arg0 + ")");
				Header header_ = httpRequest_.getFirstHeader(arg0);
				logger.log("getFirstHeader() returned " + header_);
				return header_;
			}

			@Override
			public Header getLastHeader(String arg0) {
				logger.log("getLastHeader(" + arg0 + ")");
				Header header_ = httpRequest_.getLastHeader(arg0);
				logger.log("getLastHeader() returned " + header_);
				return header_;
			}

			@Override
			public Header[] getAllHeaders() {
				logger.log("getAllHeaders()");
				Header[] headers_ = httpRequest_.getAllHeaders();
				logger.log("getAllHeaders() returned [" + headerArrayAsString(headers_) + "]");
				return headers_;
			}

			@Override
			public void addHeader(Header arg0) {
				logger.log("addHeader(" + arg0 + ")");
				httpRequest_.addHeader(arg0);
				logger.log("addHeader() returned");
			}

			@Override
			public void addHeader(String arg0, String arg1) {
				logger.log("addHeader(" + arg0 + ", " + arg1 + ")");
				httpRequest_.addHeader(arg0, arg1);
				logger.log("addHeader() returned");
			}

			@Override
			public void setHeader(Header arg0) {
				logger.log("setHeader(" + arg0 + ")");
				httpRequest_.setHeader(arg0);
				logger.log("setHeader() returned");
			}

			@Override
			public void setHeader(String arg0, String arg1) {
				logger.log("setHeader(" + arg0 + ", " + arg1 + ")");
				httpRequest_.setHeader(arg0, arg1);
				logger.log("setHeader() returned");
			}

			@Override
			public void setHeaders(Header[] arg0) {
				logger.log("setHeaders( [" + headerArrayAsString(arg0) + "] )");
				httpRequest_.setHeaders(arg0);
				logger.log("setHeaders() returned");
			}

			@Override
			public void removeHeader(Header arg0) {
				logger.log("removeHeader(" + arg0 + ")");
				httpRequest_.removeHeader(arg0);
				logger.log("removeHeader() returned");
			}

			@Override
			public void removeHeaders(String arg0) {
				logger.log("removeHeaders(" + arg0 + ")");
				httpRequest_.removeHeaders(arg0);
				logger.log("removeHeaders() returned");
			}

			@Override
			public HeaderIterator headerIterator() {
				logger.log("headerIterator()");
				HeaderIterator headeriterator_ = httpRequest_.headerIterator();
				logger.log("headerIterator() returned " + headeriterator_);
				return headeriterator_;
			}

			@Override
			public HeaderIterator headerIterator(String arg0) {
				logger.log("headerIterator(" + arg0 + ")");
				HeaderIterator headeriterator_ = httpRequest_.headerIterator(arg0);
				logger.log("headerIterator() returned " + headeriterator_);
				return headeriterator_;
			}

			@Override
			public HttpParams getParams() {
				logger.log("getParams()");
				HttpParams httpparams_ = wrapWithLogging(httpRequest_.getParams(), baseLogger);
				logger.log("getParams() returned " + httpparams_);
				return httpparams_;
			}

			@Override
			public void setParams(HttpParams arg0) {
				logger.log("setParams(" + arg0 + ")");
				httpRequest_.setParams(arg0);
				logger.log("setParams() returned");
			} }).orElse(httpRequest_);



	}

	/**
	 * Cookie operations are forwarded with their arguments and results logged; getCookies returns
	 * the underlying store's list itself.
	 */
	private static CookieStore wrapWithLogging(final CookieStore cookieStore, final ILogger baseLogger)
	{
		return !s_httpClassesToWrap.contains("CookieStore") ? cookieStore :
			Optional.ofNullable(baseLogger)
			.map(logger -> (CookieStore)new CookieStore()
				{

				private final ILogger logger = wrapLoggerWithClassName(baseLogger, "CookieStore");

				@Override
				public void addCookie(Cookie arg0) {
					logger.log("addCookie(" + arg0 + ")");
					cookieStore.addCookie(arg0);
					logger.log("addCookie() returned");
				}

				@Override
				public List<Cookie> getCookies() {
					logger.log("getCookies()");
					List<Cookie> cookies = cookieStore.getCookies();
					logger.log("getCookies() returned " + cookies);
					return cookies;
				}

				@Override
				public boolean clearExpired(Date arg0) {
					logger.log("clearExpired(" + arg0 + ")");
					boolean b = cookieStore.clearExpired(arg0);
					logger.log("clearExpired() returned " + b);
					return b;
				}

				@Override
				public void clear() {
					logger.log("clear()");
					cookieStore.clear();
					logger.log("clear() returned");
				} }).orElse(cookieStore);

	}

	/**
	 * A null array gives "", and each header adds " (Name: Value;) ". For example, Host a and
	 * Accept b give " (Host: a;)  (Accept: b;) ", and an empty array also gives "".
	 */
	private static String headerArrayAsString(Header[] headers)
	{
		String result;
		if (null == headers)
			result = "";
		else
		{
			StringBuilder sb = new StringBuilder();
			for (Header h : headers)
				sb.append(" (").append(h.getName()).append(": ").append(h.getValue()).append(";) ");
			result = sb.toString();
		}
		return result;
	}

	/////////////////////////
	// end logging         //
	/////////////////////////

	private static class ExtendedDefaultHttpClient extends DefaultHttpClient implements IExtendedHttpClient{

		/**
		 * Private, so instances come only from the builder methods of the enclosing class.
		 */
		private ExtendedDefaultHttpClient(ClientConnectionManager conman, HttpParams params) {
			super(conman, params);
		}

		/**
		 * Sends every execute overload to a single AutoRedirectingHttpClient built over the given
		 * client. All other methods go straight to that client, so params, cookie store and
		 * connection manager are the same objects the inner client uses. The four-argument
		 * createHttpClient passes a bare IExtendedHttpClient here rather than an
		 * ExtendedDefaultHttpClient.
		 */
		private static IExtendedHttpClient wrapAsAutoRedirectingClient(final IExtendedHttpClient extendedHttpClient) {
			return new IExtendedHttpClient() {

				// One redirecting helper is created with each wrapper and reused for all its
				// requests.
				final AutoRedirectingHttpClient m_autoRedirectingHttpClient = new AutoRedirectingHttpClient(extendedHttpClient);

				@Override
				public HttpParams getParams() {
					return extendedHttpClient.getParams();
				}

				@Override
				public ClientConnectionManager getConnectionManager() {
					return extendedHttpClient.getConnectionManager();
				}

				@Override
				public HttpResponse execute(final HttpUriRequest httpUriRequest) throws IOException, ClientProtocolException {
					return m_autoRedirectingHttpClient.execute(httpUriRequest);
				}

				@Override
				public HttpResponse execute(final HttpUriRequest httpUriRequest, final HttpContext httpContext) throws IOException, ClientProtocolException {
					return m_autoRedirectingHttpClient.execute(httpUriRequest, httpContext);
				}

				@Override
				public HttpResponse execute(final HttpHost httpHost, final HttpRequest httpRequest) throws IOException, ClientProtocolException {
					return m_autoRedirectingHttpClient.execute(httpHost, httpRequest);
				}

				@Override
				public HttpResponse execute(final HttpHost httpHost, final HttpRequest httpRequest, final HttpContext httpContext) throws IOException, ClientProtocolException {
					return m_autoRedirectingHttpClient.execute(httpHost, httpRequest, httpContext);
				}

				@Override
				public <T> T execute(final HttpUriRequest httpUriRequest, final ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
					return m_autoRedirectingHttpClient.execute(httpUriRequest, responseHandler);
				}

				@Override
				public <T> T execute(final HttpUriRequest httpUriRequest, final ResponseHandler<? extends T> responseHandler, final HttpContext httpContext)
					throws IOException, ClientProtocolException {
					return m_autoRedirectingHttpClient.execute(httpUriRequest, responseHandler, httpContext);
				}

				@Override
				public <T> T execute(final HttpHost httpHost, final HttpRequest httpRequest, final ResponseHandler<? extends T> responseHandler)
					throws IOException, ClientProtocolException {
					return m_autoRedirectingHttpClient.execute(httpHost, httpRequest, responseHandler);
				}

				@Override
				public <T> T execute(final HttpHost httpHost, final HttpRequest httpRequest, final ResponseHandler<? extends T> responseHandler, final HttpContext httpContext)
					throws IOException, ClientProtocolException {
					return m_autoRedirectingHttpClient.execute(httpHost, httpRequest, responseHandler, httpContext);
				}

				// Forwarding the cookie store and reuse strategy means that changes made through
				// the wrapper apply to the inner client that the redirecting helper executes on.
				@Override
				public CookieStore getCookieStore() {
					return extendedHttpClient.getCookieStore();
				}

				@Override
				public ConnectionReuseStrategy getConnectionReuseStrategy() {
					return extendedHttpClient.getConnectionReuseStrategy();
				}

				@Override
				public void setReuseStrategy(final ConnectionReuseStrategy strategy) {
					extendedHttpClient.setReuseStrategy(strategy);
				}

				@Override
				public void setCookieStore(final CookieStore cookieStore) {
					extendedHttpClient.setCookieStore(cookieStore);
				}};
		}
	}




}
