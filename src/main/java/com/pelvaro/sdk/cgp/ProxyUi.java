/*
 * Swing window for trying out a TcpProxyService by hand: the user enters a host and port, Connect
 * asks the service for a WriteStream, and only then is Send wired to write the send field's text
 * to that stream. Data coming back arrives through the DataConsumer callbacks and is appended to
 * the received area. After a successful open the host, port and Connect controls are locked, so
 * each window drives at most one connection.
 */
package com.pelvaro.sdk.cgp;

import com.pelvaro.sdk.cgp.services.DataConsumer;
import com.pelvaro.sdk.cgp.services.TcpProxyService;
import com.pelvaro.sdk.cgp.services.WriteStream;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

class ProxyUi
extends JFrame
implements DataConsumer {
    
    /**
     * Opens the connection; this window registers itself as the consumer of that connection's
     * data.
     */
    private final TcpProxyService service;

    JTextArea sentData = new JTextArea();
    /**
     * Collects every chunk delivered to consumeData.
     */
    JTextArea receivedData = new JTextArea();

    public ProxyUi(final TcpProxyService service) {
        super("Proxy");
        this.service = service;
        final JButton connectButton = new JButton("Connect");
        JLabel hostLabel = new JLabel("Host");
        hostLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        final JTextField hostField = new JTextField("testhost.example");
        JLabel colonLabel = new JLabel(":");
        final JTextField portField = new JTextField("1494");
        final JTextField sendField = new JTextField();
        final JButton sendButton = new JButton("Send");
        JLabel sentLabel = new JLabel("Sent");
        JLabel receivedLabel = new JLabel("Received");
        // Sending stays disabled until Connect has a stream, because the Send listener needs that
        // stream.
        sendField.setEnabled(false);
        sendButton.setEnabled(false);
        Container content = getContentPane();
        content.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 0;
        c.weighty = 0;
        c.fill = GridBagConstraints.BOTH;
        content.add(hostLabel, c);
        // Text fields take the spare horizontal space, while labels and the colon keep their
        // preferred width.
        c.weightx = 1;
        content.add(hostField, c);
        c.weightx = 0;
        content.add(colonLabel, c);
        c.weightx = 1;
        content.add(portField, c);
        c.weightx = 0;
        // Until here all components share the first row; from here each component ends its row, so
        // each gets a full-width row of its own.
        c.gridwidth = GridBagConstraints.REMAINDER;
        content.add(connectButton, c);
        content.add(sendField, c);
        content.add(sendButton, c);
        content.add(sentLabel, c);
        // Only the two text areas get vertical weight (1 each), so they split any extra height
        // evenly.
        c.weighty = 1;
        content.add(sentData, c);
        c.weighty = 0;
        content.add(receivedLabel, c);
        c.weighty = 1;
        content.add(receivedData, c);
        connectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String host = hostField.getText();
                int port;
                try {
                    port = Integer.parseInt(portField.getText());
                }
                catch (NumberFormatException ex) {
                    // A port such as "14x4" fails to parse and the click does nothing, leaving
                    // every control editable so the user can correct it.
                    return;
                }
                // Captured as final so the Send listener added below writes to this exact
                // connection.
                final WriteStream stream = service.openConnection(host, port, ProxyUi.this);
                sendButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Encoded with the platform default charset and sent without any line
                        // terminator.
                        byte[] data = sendField.getText().getBytes();
                        stream.writeData(data, 0, data.length);
                    }
                });
                // Disabling Connect means this block, and so the Send listener, runs only once per
                // window.
                hostField.setEditable(false);
                portField.setEditable(false);
                connectButton.setEnabled(false);
                sendField.setEnabled(true);
                sendButton.setEnabled(true);
            }
        });
        // Sizes the frame to its contents; the caller must still make it visible.
        pack();
    }

    /**
     * @see com.pelvaro.sdk.cgp.services.DataConsumer#connectionClosed()
     */
    public void connectionClosed() {
        
    }

    /**
     * @see com.pelvaro.sdk.cgp.services.DataConsumer#connectionOpenResponse(boolean)
     */
    public void connectionOpenResponse(boolean success) {
        
    }

    /**
     * @see com.pelvaro.sdk.cgp.services.DataConsumer#consumeData(byte[], int, int)
     */
    public void consumeData(byte[] buf, int offset, int length) {
        // Each chunk is decoded with the platform default charset and framed by a dashed line
        // before it and a blank line after it.
        receivedData.append(new StringBuffer()
                .append("------------\n")
                .append(new String(buf, offset, length))
                .append("\n\n")
                .toString());
    }

}
