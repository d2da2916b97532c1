/*
 * Each test starts an IcaSessionManager session through launch, pointed at a SessionHostStandIn's
 * address, and waits until the host reports the session. It then exchanges bytes over named
 * virtual channels. Try-with-resources closes the host object at the end of each test. launch
 * wires the engine's connection, profile, display, input dispatcher, handler, permission channel
 * and view before calling launch on it.
 */
package com.pelvaro.hdx.client.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import app.receiver.EmptySessionCallback;
import app.receiver.PermissionDialogController;
import app.session.input.SessionInputDispatcher;
import app.store.SessionConnection;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.hdx.client.EngineStrings;
import com.pelvaro.hdx.client.SessionExitHandler;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;
import com.pelvaro.hdx.client.gui.sessionUiConnection.MobileSessionCanvas;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.ProfileLoader;
import com.pelvaro.util.NativeReducerLoader;
import hoststandin.SessionHostStandIn;
import input.InputEventQueueImpl;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A session launched from the engine's start connects to the session host stand-in, opens its
 * virtual channels, and a channel answers the host.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionStackTest {

    @Test
    public void sessionConnectsAndOpensItsChannels() throws Exception {
        try (SessionHostStandIn host = new SessionHostStandIn()) {
            launch(host);

            // Waits with a limit of 20000 and returns the channels the session opened, keyed by
            // name; names are padded to seven characters, as "CTXTW  " shows.
            Map<String, Integer> channels = host.awaitSession(20000);
            assertTrue(channels.toString(), channels.keySet().containsAll(Arrays.asList("CTXTW  ", "CTXCLIP", "CTXCTL ", "CTXCAM ")));
        }
    }

    /** The host asks for the device's clipboard: the clipboard channel answers its init, then renders the text. */
    @Test
    public void clipboardChannelAnswersTheHost() throws Exception {
        // The device clipboard holds "hi" before the session starts, so the text the channel
        // renders is known.
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "hi"));
        try (SessionHostStandIn host = new SessionHostStandIn()) {
            launch(host);
            host.awaitSession(20000);

            // The host's init message; the channel's answer has type 2 in its first byte.
            host.sendToChannel("CTXCLIP", new byte[]{1, 0, 1, 0, 1, 0});
            byte[] initReply = host.receiveFromChannel("CTXCLIP", 10000);
            assertEquals(2, initReply[0]);
            // Then a request whose answer has type 5; the loop skips any other messages the
            // channel sends first.
            host.sendToChannel("CTXCLIP", new byte[]{4, 0, 0, 0, 13, 0, 0, 0});
            byte[] reply;
            do {
                reply = host.receiveFromChannel("CTXCLIP", 10000);
            } while (reply[0] != 5);
            // The reply is read as UTF-16LE, so the two-char clip shows up as h, 0, i, 0 among its
            // bytes.
            String text = new String(reply, StandardCharsets.UTF_16LE);
            assertTrue(Arrays.toString(reply), text.contains("hi"));
        }
    }

    /** The host binds the control channel: the channel reads the request whole and sends its bind response. */
    @Test
    public void controlChannelAnswersTheBindRequest() throws Exception {
        try (SessionHostStandIn host = new SessionHostStandIn()) {
            launch(host);
            host.awaitSession(20000);

            // body length 3, bind request (0), unused; the body: capabilities at offset 3, none
            host.sendToChannel("CTXCTL ", new byte[]{3, 0, 0, 0, 3, 0, 0});
            byte[] response = host.receiveFromChannel("CTXCTL ", 10000);
            assertEquals(1, response[2]);
        }
    }

    /** A session that agrees V3 compression: the channel's answer reaches the host through the native reducer. */
    @Test
    public void compressedSessionCarriesChannelData() throws Exception {
        // The true argument sets up a host with which compressionAgreed must come out true.
        try (SessionHostStandIn host = new SessionHostStandIn(true)) {
            launch(host);
            host.awaitSession(20000);
            assertTrue(host.compressionAgreed());

            host.sendToChannel("CTXCLIP", new byte[]{1, 0, 1, 0, 1, 0});
            // An answer of type 2 shows channel data came through the compressed session.
            assertEquals(2, host.receiveFromChannel("CTXCLIP", 10000)[0]);
            // The native reducer must be loaded by the end of the exchange.
            assertTrue(NativeReducerLoader.Companion.isAvailable());
        }
    }

    private static void launch(SessionHostStandIn host) throws Exception {
        // the app's reconnector keeps the process while the transport ends; the host does here
        SessionExitHandler.register(host);
        // Set up before IcaSessionManager is built.
        SessionManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        EngineStrings.loadEngineStrings();
        IcaSessionManager engine = new IcaSessionManager();
        SessionConnection connection = new SessionConnection(RuntimeEnvironment.getApplication());
        connection.setIntent(new Intent());
        engine.getWindowContextInstance().setConnection(connection);
        // The profile takes ProfileLoader.DEFAULTS plus a one-application file whose Desktop entry
        // points at the host's address.
        engine.setProfile(ICAProfile.fromIcaContent(ProfileLoader.DEFAULTS,
                "[ApplicationServers]\nDesktop=\n[Desktop]\nAddress=" + host.getAddress() + "\n"));
        engine.setDisplay(new SessionContext(new MobileSessionCanvas(null), null, new EmptySessionCallback()));
        engine.setHidDispatcher(new SessionInputDispatcher(new InputEventQueueImpl(), null));
        // One handler on the main looper serves both the engine and the permission controller.
        Handler handler = new Handler(Looper.getMainLooper());
        engine.setHandler(handler);
        engine.setSensChannel(new PermissionDialogController(RuntimeEnvironment.getApplication(), handler, false, "Desktop").getHost());
        // The view activity is built but not taken through its lifecycle.
        engine.setReceiverView(Robolectric.buildActivity(ReceiverViewActivity.class).get());
        // Called last, once every part is set.
        engine.launch();
    }
}
