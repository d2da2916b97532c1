/*
 * Swing harness that runs a CGPCore session over a plain socket to a fixed server and port, with a
 * TcpProxyService as the core's only service. Connect builds the core with reliability enabled and
 * starts run on a new thread, which opens the socket, calls connect and feeds each chunk it reads
 * to dataArrived; the core writes back through writeData to the current socket stream.
 * Suspend/Resume only sets a volatile flag that the reader thread acts on between reads, by
 * suspending the core, replacing the socket and resuming. The session callbacks log to the text
 * area, and sessionAccepted enables the session buttons.
 */
package com.pelvaro.sdk.cgp;

import com.pelvaro.sdk.cgp.services.TcpProxyService;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

public class Test implements Runnable, CGPUser {
	
	public static final String CGPSERVER="testhost.example";
	public static final int CGP_PORT=2598;
	public static final String PROXYTARGET="testhost.example";
	CGPCore core;
	Thread thread;
	TcpProxyService tcpsvc;
	/**
	 * Both streams are replaced on each suspend/resume, and writeData always writes to whatever
	 * out holds at that moment.
	 */
	private InputStream in;
	private OutputStream out;
	
	JButton connectButton = new JButton("Connect");
	JButton disconnectButton = new JButton("Disconnect");
	JButton reconnectButton = new JButton("Suspend/Resume");
	JButton proxyButton = new JButton("Open proxy");
	JTextArea output = new JTextArea();
	
	/**
	 * Called from the Swing event thread and from the reader thread alike.
	 */
	private void log(String s) {
		output.append(s + "\n");
	}
	
	public Test() {
		JFrame f = new JFrame();
		Container content = f.getContentPane();
		content.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.BOTH;
		content.add(connectButton, c);
		content.add(disconnectButton, c);
		content.add(reconnectButton, c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		content.add(proxyButton, c);
		c.weighty = 1;
		content.add(output, c);
		// Only Connect starts enabled; the other buttons wait for sessionAccepted.
		disconnectButton.setEnabled(false);
		reconnectButton.setEnabled(false);
		proxyButton.setEnabled(false);
		f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		connectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				log("Connect pressed");
				// Connect stays disabled until run sees the server end the stream and enables it
				// again.
				connectButton.setEnabled(false);
				tcpsvc = new TcpProxyService();
				core = new CGPCore(Test.this, new CGPService[] {tcpsvc});
				// Reliability is switched on before the reader thread calls connect.
				core.enableReliability();
				thread = new Thread(Test.this);
				thread.start();
			}
		});
		disconnectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				log("Disconnect pressed");
				disconnectButton.setEnabled(false);
				reconnectButton.setEnabled(false);
				proxyButton.setEnabled(false);
				// The socket is not closed here; run resets the buttons only when its read loop
				// reaches end of stream.
				core.close(false);
			}
		});
		reconnectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The reader thread checks this flag only after its next successful read, so
				// nothing happens until more data arrives.
				reconnect = true;
			}
		});
		proxyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				log("Open proxy pressed");
				// Each press opens another proxy window that shares the same TcpProxyService.
				new ProxyUi(tcpsvc).setVisible(true);
			}
		});
		f.setSize(new Dimension(640, 480));
		f.setVisible(true);
	}
	
	/**
	 * Volatile because the event thread writes it and the reader thread reads it.
	 */
	volatile boolean reconnect = false;
	
	
	public static final void main(String[] args) throws Exception {
		new Test();
	}
	
	public void run() {
				
		try {
			// The socket and out are set up before core.connect, so any write the core makes from
			// connect has a stream to go to.
			Socket sock = new Socket(CGPSERVER, CGP_PORT);
			in = sock.getInputStream();
			out = sock.getOutputStream();
			core.connect();
			byte[] buf = new byte[1024];
			int n;
			// read returns -1 only at end of stream; each chunk of up to 1024 bytes is traced and
			// passed to the core before the flag is checked.
			while((n = in.read(buf)) != -1) {
				log("Read " + n + " bytes");
				Debug.traceBuf(this, buf, 0, n, 0);
				core.dataArrived(buf, 0, n);
				if (reconnect) {
					log("Reconnecting");
					// Suspend comes before dropping the socket, and resume comes only after in and
					// out point at the new socket, so the core's writes go there.
					core.suspend();
					sock.close();
					sock = new Socket(CGPSERVER, CGP_PORT);
					in = sock.getInputStream();
					out = sock.getOutputStream();
					core.resume();
					// Cleared only after resume, which also clears a press made while the socket
					// was being swapped.
					reconnect = false;
				}
			}
			
			// References are dropped and the buttons go back to their pre-connect state, so the
			// next Connect builds everything fresh.
			core = null;
			tcpsvc = null;
			thread = null;
			proxyButton.setEnabled(false);
			disconnectButton.setEnabled(false);
			reconnectButton.setEnabled(false);
			connectButton.setEnabled(true);
			log("Server dropped connection");
			} catch(Exception e) {
			// Any failure, including a refused connection, is only printed, and the buttons keep
			// their current state.
			e.printStackTrace();
		}
	
	}
	
	
	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.cgp.CGPUser#sessionAccepted()
	 */
	public void sessionAccepted() {
		log("session accepted");
		// The session is usable only from here on, so the disconnect, suspend and proxy controls
		// are enabled now.
		disconnectButton.setEnabled(true);
		reconnectButton.setEnabled(true);
		proxyButton.setEnabled(true);
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.cgp.CGPUser#sessionResumed()
	 */
	public void sessionResumed() {
		log("session resumed");
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.cgp.CGPUser#writeData(byte[], int, int)
	 */
	public void writeData(byte[] buf, int offset, int length) {
		try {
			log("Writing " + length + " bytes");
			// A failed write ends the whole program with status 1.
			out.write(buf, offset, length);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.cgp.CGPUser#sessionClosing()
	 */
	public void sessionClosing() {
		log("session closing");

	}

	/* (non-Javadoc)
	 * @see com.pelvaro.sdk.cgp.CGPUser#sessionClosed()
	 */
	public void sessionClosed() {
		log("session closed");
	}

}
