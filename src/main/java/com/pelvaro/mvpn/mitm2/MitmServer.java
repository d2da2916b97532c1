/*
 * Serves HTTP on client sockets taken over by the proxy. handleConnection binds each socket to a
 * server connection with its own context and submits a ConnectionWorker to a shared pool. The
 * worker repeats HttpService.handleRequest, which sends every request to one MitmHttpHandler,
 * until the handler leaves "keepalive" unset or false. The handler and worker share state through
 * the context ("mitmsocket", "modeSwitching", "worker", "wrappedSocket", "keepalive"). reconnect
 * swaps the upstream connection in place so a handler can retry. SSL failures may set the global
 * NetworkBlocker flag that handleConnection checks.
 */
package com.pelvaro.mvpn.mitm2;

import android.content.Context;
import android.net.TrafficStats;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLException;

import lombok.SneakyThrows;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;

import logging.Logger2;
import gateway.ProxySession;
import app.mitm.SslExceptionUtils;

public class MitmServer 
{

  private static Logger2 logger = Logger2.getInstance();
  private final HttpParams params;
  private final HttpRequestHandlerRegistry handlerRegistry;
  private final ConnectionReuseStrategy reuseStrategy;
  private final BasicHttpProcessor processor;
  private Context context;
  HttpService httpService;
  private boolean modeSwitching;
  /**
   * Static, so every MitmServer instance submits workers to the same pool.
   */
  private static ExecutorService executor = ThreadPools.create(40);
  private ConnectionFactory socketFactory;
  private final String connectionType;
  
  public MitmServer(Context context, String baseUri, boolean modeSwitching , ConnectionFactory socketFactory)
  {
	  
	
    this.modeSwitching  = modeSwitching;
    
    params = createParams();
    handlerRegistry = new HttpRequestHandlerRegistry();
    reuseStrategy = createReuseStrategy();
    // The "*" pattern matches every request URI, so all requests reach this handler. It gets the
    // same reuse strategy that HttpService uses.
    handlerRegistry.register("*", new MitmHttpHandler(reuseStrategy,context, socketFactory, baseUri));
    
    processor = createProcessor();
    this.context = context;

    this.httpService = new HttpService(processor, reuseStrategy, new DefaultHttpResponseFactory());
    httpService.setParams(params);
    httpService.setHandlerResolver(handlerRegistry);
    this.socketFactory = socketFactory;
    connectionType = baseUri;

  }

  @SneakyThrows
  public void handleConnection(byte[] bufferedBytes, int bufferSize, Socket socket)
  {
		if (NetworkBlocker.isBlocked()){
			socket.close();
		}
 
      if(bufferedBytes != null)
      {
        // Replay the bytes already read from the socket before the rest of the stream
        socket = new CallScope(socket, bufferedBytes, bufferSize); 
      }
      DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
      conn.bind(socket, this.params);
      // One context per client connection; it lives across all keep-alive requests served on it.
      HttpContext context = new BasicHttpContext(null);
      context.setAttribute("mitmsocket", socket);
      context.setAttribute("modeSwitching", modeSwitching);
      executor.submit(new ConnectionWorker(this.httpService, context, conn, socket));
  }
  protected ConnectionReuseStrategy createReuseStrategy()
  {
    return new DefaultConnectionReuseStrategy();
  }

  /**
   * Reads block for at most 30000 ms, buffers are 8192 bytes, stale checks are off, Nagle is
   * disabled, and SO_LINGER -1 leaves the system default.
   */
  protected HttpParams createParams() {
    HttpParams params = new BasicHttpParams();
    params
            .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 30000)
            .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8192)
            .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK,
                    false)
            .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
            .setIntParameter(CoreConnectionPNames.SO_LINGER, -1);
    return params;
  }

  protected BasicHttpProcessor createProcessor() {
    return new BasicHttpProcessor();
  }

  public class ConnectionWorker extends SocketTask {

    private final HttpService service;
    private final HttpServerConnection connection;
    private final Socket socket2;
    private final HttpContext context;

    public ConnectionWorker(final HttpService service, final HttpContext ctx, HttpServerConnection conn, Socket socket) {
      super();
      this.service = service;
      this.connection = conn;
      this.socket2 = socket;
      this.context = ctx;
    }

    public Object call() {
      serveConnection();
      return null;
    }

    /**
     * Returns false without touching anything when the current connection already has the
     * requested mode. Otherwise it closes the old connection, opens a new one of the given type,
     * stores it as "wrappedSocket" and attaches the client socket.
     */
    @SneakyThrows
    public boolean reconnect(HttpContext context, String host, int port, String connectionType)
    {
        ProxyConnection sendRequest = (ProxyConnection) context.getAttribute("wrappedSocket");
        if(sendRequest.isMode(connectionType))
        	return false;
        
        sendRequest = (ProxyConnection) context.getAttribute("wrappedSocket");
        sendRequest.closeClient();
        try
        {
          // A failed close is ignored so the new connection is still attempted.
          sendRequest.close();
        }catch(IOException ioe){ }

        try{
        ProxyConnection remoteConn = null;
        try
        {
          remoteConn = MitmServer.this.socketFactory.connect(connectionType, host, port, context);
        }
        catch(SSLException i)
        {
        	logger.warn("MVPN-MITM-HttpServer", host + " throws SSLException:" + i.getLocalizedMessage());
	        // Rethrown to the outer catch, which decides about blocking the network.
	        throw i;
        }
        
        context.setAttribute("wrappedSocket", remoteConn);

        ProxyConnection pc = remoteConn;
       
        Socket mitmSocket=(Socket) context.getAttribute("mitmsocket");
        pc.replaceSocket(mitmSocket);
        } catch(SSLException i){
            // Blocking happens only when handleClientCertException returns false and this server
            // was built with type "AG".
            boolean shouldblockthenet = (!SslExceptionUtils.handleClientCertException(MitmServer.this.context, sendRequest.isMode("AG"), i))
            		&& "AG".equals(MitmServer.this.connectionType); 
            if (shouldblockthenet) {
            	logger.debug("MVPN-MITM-HttpServer", "network will be blocked");
            	NetworkBlocker.setBlocked(true);
            }
            return false;
        }
        catch(IOException ioe)
        {
          logger.error("MVPN-MITM-HttpServer", ioe.getLocalizedMessage(), ioe);
          return false;
        }
        return true;
    }

    public void serveConnection()
    {
      ProxyConnection proxyConnection = null;
      try
      {
        // Lets handlers find this worker to call reconnect.
        context.setAttribute("worker", this);
        // The thread id is cast to int and used as the traffic statistics tag for this thread.
        TrafficStats.setThreadStatsTag((int)Thread.currentThread().getId());
        while (!Thread.interrupted()) 
        {
          // Read before the request, so on the first request this is null and a connection the
          // handler creates is not passed to replaceSocket here.
          proxyConnection = (ProxyConnection) context.getAttribute("wrappedSocket");
          this.service.handleRequest(this.connection, this.context);
          if (proxyConnection != null) 
          {
        	proxyConnection.replaceSocket(this.socket2);
          }
          Boolean keepalive = ((Boolean)this.context.getAttribute("keepalive"));
          // A missing flag counts as false, which closes both connections and ends the loop.
          if (Boolean.TRUE.equals(keepalive)) 
          {
            logger.debug("MVPN-MITM-HttpServer", "Connection kept alive...");
            continue;
          }
          if (proxyConnection != null) 
          {
            proxyConnection.close();
          }
          this.connection.close();
          break;
        }
      }catch (HandlerException he) {
		// Reports the handler's error code to the session and ends serving this socket.
		ProxySession.getInstance().reportError(he.getErrorCode(), MitmServer.this.context);
	  }catch(SSLException se){
		  
		  boolean shouldblockthenet = false;
		  
		  proxyConnection = (ProxyConnection) context.getAttribute("wrappedSocket");
		  
		  // The connection is taken from the context, which holds the latest one after any
		  // reconnect.
		  shouldblockthenet = (!SslExceptionUtils.handleClientCertException(MitmServer.this.context, proxyConnection.isMode("AG"), se))
		  		&& "AG".equals(connectionType); 
		  
		  if(shouldblockthenet){
	      logger.debug("MVPN-MITM-HttpServer", "Network will be blocked");
	      NetworkBlocker.setBlocked(true);}
      } catch (IOException e) {
    	  logger.error("MVPN-MITM-HttpServer", "Unexpected: " +e.getLocalizedMessage(), e);
      } catch (HttpException e) {
    	  logger.error("MVPN-MITM-HttpServer", "Unexpected: " +e.getLocalizedMessage(), e);
      } catch(Exception e) {
    	  logger.error("MVPN-MITM-HttpServer", "Unexpected: " +e.getLocalizedMessage(), e);
      }
      finally {
          logger.debug("MVPN-MITM-HttpServer", "httpClose "+socket2.toString());
        try
        {
          this.connection.shutdown();
        }
        catch (IOException ioe)
        {
          logger.error("MVPN-MITM-HttpServer", ioe.getLocalizedMessage(), ioe);
        }
        proxyConnection = (ProxyConnection) context.getAttribute("wrappedSocket");
        if(proxyConnection != null)
        {
          try {
			proxyConnection.shutdown();
		} catch (IOException e) {
			logger.error("MVPN-MITM-HttpServer", e.getLocalizedMessage(), e);
		}
        }
      }
    }
  }
}
