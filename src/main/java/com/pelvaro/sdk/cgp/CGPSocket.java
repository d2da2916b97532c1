/*
 * Presents a tunnelled TCP connection as an ordinary Socket. Bytes written to the output stream go
 * through a TcpProxyService channel that CGPCore carries over the lower socket, and bytes the
 * channel delivers are queued as CGPBuffers for the input stream. Reads drive the protocol: each
 * one pulls the lower socket on the caller's thread through pumpData, which feeds CGPCore, and
 * CGPCore's callbacks into UserImpl and DataConsumerImpl set the shared flags and fill
 * receivedData. The constructor finishes both handshakes before returning, and a supplied
 * CGPReconnector lets read failures swap in a new lower socket and resume the session.
 */
package com.pelvaro.sdk.cgp;

import com.pelvaro.sdk.cgp.services.DataConsumer;
import com.pelvaro.sdk.cgp.services.TcpProxyService;
import com.pelvaro.sdk.cgp.services.WriteStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.ListIterator;

public final class CGPSocket extends Socket {
   /**
    * The only service handed to CGPCore; the constructor opens the socket's single channel on it.
    */
   private final TcpProxyService tcpSvc = new TcpProxyService();
   /**
    * Current transport socket: performReconnect replaces it and close nulls it, so the delegating
    * getters below always reach whichever socket is live.
    */
   private Socket lower;
   private final CGPCore cgpCore;
   private final WriteStream writeStream;
   private final InputStream inputStream = new CGPInputStream();
   private final OutputStream outputStream = new CGPOutputStream();
   private final CGPReconnector reconnector;
   /**
    * Set by sessionAccepted or sessionResumed and cleared before a reconnect; the handshake loops
    * spin on it.
    */
   private boolean connected = false;
   private boolean channelClosed = false;
   private boolean inputClosed = false;
   private boolean outputClosed = false;
   private boolean eofReached = false;
   /**
    * Null until connectionOpenResponse arrives, then TRUE or FALSE, so the constructor can tell
    * "no answer yet" from "refused".
    */
   private Boolean tcpSvcConnected = null;
   /**
    * Chunks in arrival order; dataSize is the sum of their remaining lengths, raised by
    * consumeData and lowered by read and skip.
    */
   private LinkedList receivedData = new LinkedList();
   private int dataSize = 0;
   /**
    * Failure recorded by UserImpl.writeData when the lower socket rejects a write; it surfaces on
    * the next getMoreData.
    */
   private IOException writeException = null;
   /**
    * Reused by every pumpData call, so one pump passes at most 8192 bytes to CGPCore.
    */
   private byte[] inputBuffer = new byte[8192];
   private OutputStream socketOutput;
   private InputStream socketInput;

   /**
    * No reconnector, so reliability stays off, and no contract or security token.
    */
   public CGPSocket(Socket lower, String targetAddress, int targetPort) throws IOException {
      this(lower, targetAddress, targetPort, (CGPReconnector)null, (CGPContract)null);
   }

   public CGPSocket(Socket lower, String targetAddress, int targetPort, CGPReconnector reconnector, CGPContract contract) throws IOException {
      this(lower, targetAddress, targetPort, reconnector, contract, (byte[])null);
   }

   /**
    * The core is configured (reliability, ticket) and the lower streams are fetched before
    * connect(), because UserImpl.writeData writes to socketOutput whenever the core sends.
    */
   public CGPSocket(Socket lower, String targetAddress, int targetPort, CGPReconnector reconnector, CGPContract contract, byte[] securityToken) throws IOException {
      this.lower = lower;
      this.reconnector = reconnector;
      this.cgpCore = new CGPCore(new UserImpl(), new CGPService[]{this.tcpSvc}, contract);
      if (reconnector != null) {
         this.cgpCore.enableReliability();
      }

      if (securityToken != null) {
         this.cgpCore.setSecurityTicket(0, securityToken);
      }

      this.socketOutput = lower.getOutputStream();
      this.socketInput = lower.getInputStream();
      this.cgpCore.connect();

      // First stage: pump until the core reports the session accepted; EOF here aborts
      // construction.
      while(!this.connected) {
         if (!this.pumpData()) {
            throw new EOFException("Connection closed during handshake");
         }
      }

      // Second stage: ask the proxy service for the target, then pump until it answers.
      this.writeStream = this.tcpSvc.openConnection(targetAddress, targetPort, new DataConsumerImpl());

      while(this.tcpSvcConnected == null) {
         if (!this.pumpData()) {
            throw new EOFException("Connection closed during handshake");
         }
      }

      // Unboxing is safe here because the loop above only exits once the field is non-null.
      if (!this.tcpSvcConnected) {
         throw new EOFException("Failed to connect tcp service tunnel");
      }

   }

   /**
    * Returns once at least one byte is queued, at EOF, or at once if the channel is already
    * closed, so callers treat dataSize 0 afterwards as end of stream. A pump failure is kept in
    * the local writeException and handled on the next pass; a failure recorded earlier by
    * writeData is seen first.
    */
   private void getMoreData() throws IOException {
      if (!this.channelClosed) {
         IOException writeException = this.writeException;

         while(true) {
            if (this.dataSize >= 1) {
               return;
            }

            // A pending write or read failure either triggers a reconnect or is rethrown
            if (writeException != null) {
               if (this.reconnector != null && this.reconnector.shouldReconnect(writeException)) {
                  this.performReconnect(writeException);
                  writeException = null;
                  this.writeException = null;
               } else {
                  throw writeException;
               }
            }

            try {
               if (!this.pumpData()) {
                  // EOF: eofReached is now true and dataSize is still 0, so read reports -1.
                  break;
               }
               continue;
            } catch (IOException e) {
               writeException = e;
            }
         }

      }
   }

   /**
    * The core is suspended before the socket swap and resumed only after the new streams are in
    * place, so session output goes to the new socket. Any failure, including a null socket,
    * reaches the catch, so reconnectFailed runs and the exception is rethrown.
    */
   private void performReconnect(IOException writeException) throws IOException {
      this.cgpCore.suspend();

      try {
         this.connected = false;
         this.lower = this.reconnector.reconnectSocket(writeException);
         if (this.lower == null) {
            throw writeException;
         }

         this.socketOutput = this.lower.getOutputStream();
         this.socketInput = this.lower.getInputStream();
         this.cgpCore.resume();

         // sessionResumed sets connected, which ends this loop.
         while(!this.connected) {
            if (!this.pumpData()) {
               throw new EOFException("Connection closed during reconnect");
            }
         }
      } catch (IOException e) {
         this.reconnector.reconnectFailed();
         throw e;
      }

      this.reconnector.reconnectSucceeded();
   }

   /**
    * Returns false only at EOF; read exceptions from the lower socket propagate to the caller.
    */
   private boolean pumpData() throws IOException {
      int read = this.socketInput.read(this.inputBuffer);
      if (read == -1) {
         this.eofReached = true;
         return false;
      } else {
         this.cgpCore.dataArrived(this.inputBuffer, 0, read);
         return true;
      }
   }

   /**
    * A close request goes out only while the core is connected and output is not yet closed; the
    * channel is closed first, then the session. The lower socket is closed in every case.
    */
   public void close() throws IOException {
      try {
         if (this.cgpCore.isConnected()) {
            if (!this.outputClosed) {
               if (!this.channelClosed) {
                  this.writeStream.close();
                  this.channelClosed = true;
               }

               this.cgpCore.close(false);
               this.outputClosed = true;
            }
         }
      } finally {
         // Clearing the field first means a second close finds null and does not close the lower
         // socket again.
         Socket lower = this.lower;
         this.lower = null;
         if (lower != null) {
            lower.close();
         }

      }

   }

   /**
    * Socket queries and options below are forwarded to the current lower socket.
    */
   public InetAddress getInetAddress() {
      return this.lower.getInetAddress();
   }

   public InputStream getInputStream() throws IOException {
      return this.inputStream;
   }

   public InetAddress getLocalAddress() {
      return this.lower.getLocalAddress();
   }

   public int getLocalPort() {
      return this.lower.getLocalPort();
   }

   public OutputStream getOutputStream() throws IOException {
      return this.outputStream;
   }

   public int getPort() {
      return this.lower.getPort();
   }

   public int getSoLinger() throws SocketException {
      return this.lower.getSoLinger();
   }

   public int getSoTimeout() throws SocketException {
      return this.lower.getSoTimeout();
   }

   public boolean getTcpNoDelay() throws SocketException {
      return this.lower.getTcpNoDelay();
   }

   public void setSoLinger(boolean on, int timeout) throws SocketException {
      this.lower.setSoLinger(on, timeout);
   }

   public void setSoTimeout(int timeout) throws SocketException {
      this.lower.setSoTimeout(timeout);
   }

   public void setTcpNoDelay(boolean on) throws SocketException {
      this.lower.setTcpNoDelay(on);
   }

   /**
    * Receives CGPCore's session events and outgoing bytes; only session acceptance, resumption and
    * closing change socket state.
    */
   private class UserImpl implements CGPUser {
      public void sessionAccepted() {
         CGPSocket.this.connected = true;
      }

      public void sessionClosing() {
         CGPSocket.this.outputClosed = true;
      }

      public void sessionClosed() {
      }

      public void sessionResumed() {
         CGPSocket.this.connected = true;
      }

      /**
       * Reports the full length on success and -1 on failure, keeping the exception for
       * getMoreData to reconnect or rethrow.
       */
      public int writeData(byte[] data, int offset, int length, int reliability) {
         try {
            CGPSocket.this.socketOutput.write(data, offset, length);
         } catch (IOException e) {
            CGPSocket.this.writeException = e;
            return -1;
         }
         return length;
      }

      public void onNewReliabilityTimeToLive(int timeToLive) {
      }

      public void onEmptyReconnectCookie() {
      }

      public void onClose() {
         sessionClosing();
      }

      public void onVSR(byte[] data, long clxmtpTime) {
      }

      public void onNullVSR(byte[] data) {
      }

      public void onNewStaTicket(byte[] securityTicketData) {
      }

      public int recvData() {
         return 0;
      }

      public void secureLog(int logLevel, String message) {
      }
   }

   /**
    * Writes are handed to the proxy channel's WriteStream; flush does nothing here.
    */
   private class CGPOutputStream extends OutputStream {
      private CGPOutputStream() {
      }

      /**
       * Closes only the channel, leaving the CGP session open until the socket itself is closed.
       */
      public void close() {
         if (!CGPSocket.this.channelClosed) {
            CGPSocket.this.writeStream.close();
            CGPSocket.this.channelClosed = true;
         }

      }

      public void flush() {
      }

      public void write(byte[] b) throws IOException {
         this.write(b, 0, b.length);
      }

      /**
       * Refused once the session is closing (outputClosed) or the channel is closed, whichever
       * side caused it.
       */
      public void write(byte[] b, int off, int len) throws IOException {
         if (CGPSocket.this.outputClosed) {
            throw new SocketException("Connection closed");
         } else if (CGPSocket.this.channelClosed) {
            throw new SocketException("Connection closed");
         } else {
            CGPSocket.this.writeStream.writeData(b, off, len);
         }
      }

      public void write(int b) throws IOException {
         if (CGPSocket.this.outputClosed) {
            throw new SocketException("Connection closed");
         } else if (CGPSocket.this.channelClosed) {
            throw new SocketException("Connection closed");
         } else {
            CGPSocket.this.writeStream.writeData(new byte[]{(byte)b}, 0, 1);
         }
      }
   }

   /**
    * Serves bytes from receivedData, pumping the lower socket only when the queue is empty.
    */
   private class CGPInputStream extends InputStream {
      private CGPInputStream() {
      }

      /**
       * Calls getMoreData, so it reads from the socket until at least one byte is queued, EOF or
       * channel close, rather than only reporting what is already buffered.
       */
      public int available() throws IOException {
         if (CGPSocket.this.inputClosed) {
            throw new SocketException("Connection closed");
         } else if (CGPSocket.this.eofReached) {
            return 0;
         } else {
            CGPSocket.this.getMoreData();
            return CGPSocket.this.dataSize;
         }
      }

      /**
       * Nulling the queue is safe: consumeData drops data once inputClosed is set, and every read
       * path checks inputClosed first.
       */
      public void close() {
         CGPSocket.this.inputClosed = true;
         CGPSocket.this.receivedData = null;
      }

      public void mark(int readlimit) {
      }

      public boolean markSupported() {
         return false;
      }

      /**
       * Returns the byte as 0 to 255 through the mask, keeping -1 free for end of stream.
       */
      public int read() throws IOException {
         if (CGPSocket.this.inputClosed) {
            throw new SocketException("Connection closed");
         } else {
            CGPSocket.this.getMoreData();
            if (CGPSocket.this.dataSize == 0) {
               return -1;
            } else {
               byte[] data = new byte[1];
               this.read(data, 0, 1);
               return data[0] & 255;
            }
         }
      }

      public long skip(long n) throws IOException {
         if (CGPSocket.this.inputClosed) {
            throw new SocketException("Connection closed");
         } else if (CGPSocket.this.eofReached) {
            return 0L;
         } else {
            CGPSocket.this.getMoreData();
            // The count is clamped to what is queued, so the int cast cannot overflow: skipping 10
            // with 4 queued skips 4.
            int totalToSkip = (int)Math.min(n, (long)CGPSocket.this.dataSize);
            ListIterator it = CGPSocket.this.receivedData.listIterator();

            int toSkip;
            CGPBuffer buffer;
            // Fully consumed buffers leave the queue; a partly skipped one stays at the head with
            // its position advanced.
            for(toSkip = totalToSkip; it.hasNext() && toSkip > 0; ) {
               buffer = (CGPBuffer)it.next();
               int atThisTime = Math.min(toSkip, buffer.getLength());
               if (atThisTime == buffer.getLength()) {
                  it.remove();
               }

               buffer.skipData(atThisTime);
               toSkip -= atThisTime;
               CGPSocket.this.dataSize -= atThisTime;
            }

            if (toSkip > 0) {
               throw new IllegalStateException("Less data available than expected");
            } else {
               return (long)totalToSkip;
            }
         }
      }

      public int read(byte[] b) throws IOException {
         return this.read(b, 0, b.length);
      }

      /**
       * Copies across queued chunks in order. With chunks of 3 and 5 bytes and len 4, the first
       * chunk is removed after its 3 bytes are copied, 1 byte comes from the second, which stays,
       * and dataSize drops from 8 to 4.
       */
      public int read(byte[] b, int off, int len) throws IOException {
         if (CGPSocket.this.inputClosed) {
            throw new SocketException("Connection closed");
         } else if (CGPSocket.this.eofReached) {
            return -1;
         } else {
            CGPSocket.this.getMoreData();
            if (CGPSocket.this.dataSize == 0) {
               return -1;
            } else {
               int totalToRead = Math.min(len, CGPSocket.this.dataSize);
               ListIterator it = CGPSocket.this.receivedData.listIterator();

               int toRead;
               CGPBuffer buffer;
               for(toRead = totalToRead; it.hasNext() && toRead > 0; ) {
                  buffer = (CGPBuffer)it.next();
                  int atThisTime = Math.min(toRead, buffer.getLength());
                  // Removal only unlinks the list entry; the buffer is still read through the
                  // local reference.
                  if (atThisTime == buffer.getLength()) {
                     it.remove();
                  }

                  buffer.readData(b, off, atThisTime);
                  off += atThisTime;
                  toRead -= atThisTime;
                  CGPSocket.this.dataSize -= atThisTime;
               }

               if (toRead > 0) {
                  throw new IllegalStateException("Less data available than expected");
               } else {
                  return totalToRead;
               }
            }
         }
      }

      public void reset() {
      }
   }

   /**
    * Receives proxy channel events: the open result, remote close, and incoming payload.
    */
   private class DataConsumerImpl implements DataConsumer {
      public void connectionClosed() {
         CGPSocket.this.channelClosed = true;
      }

      public void connectionOpenResponse(boolean opened) {
         CGPSocket.this.tcpSvcConnected = opened ? Boolean.TRUE : Boolean.FALSE;
      }

      public void consumeData(byte[] data, int offset, int length) {
         if (!CGPSocket.this.inputClosed) {
            // The slice is copied into a fresh array so the queued CGPBuffer owns its bytes after
            // this call returns.
            byte[] rebasedData = new byte[length];
            System.arraycopy(data, offset, rebasedData, 0, length);
            CGPSocket.this.receivedData.add(new CGPBuffer(rebasedData));
            CGPSocket.this.dataSize += length;
         }
      }
   }
}
