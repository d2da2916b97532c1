package com.pelvaro.hdx.client.session;

import static org.junit.Assert.assertTrue;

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
import hoststandin.SessionHostStandIn;
import input.InputEventQueueImpl;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A session launched from the engine's start connects to the session host stand-in and opens its
 * virtual channels.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionStackTest {

    @Test
    public void sessionConnectsAndOpensItsChannels() throws Exception {
        try (SessionHostStandIn host = new SessionHostStandIn()) {
            // the app's reconnector keeps the process while the transport ends; the host does here
            SessionExitHandler.register(host);
            SessionManager.getInstance().setContext(RuntimeEnvironment.getApplication());
            EngineStrings.loadEngineStrings();
            IcaSessionManager engine = new IcaSessionManager();
            SessionConnection connection = new SessionConnection(RuntimeEnvironment.getApplication());
            connection.setIntent(new Intent());
            engine.getWindowContextInstance().setConnection(connection);
            engine.setProfile(ICAProfile.fromIcaContent(ProfileLoader.DEFAULTS,
                    "[ApplicationServers]\nDesktop=\n[Desktop]\nAddress=" + host.getAddress() + "\n"));
            engine.setDisplay(new SessionContext(new MobileSessionCanvas(null), null, new EmptySessionCallback()));
            engine.setHidDispatcher(new SessionInputDispatcher(new InputEventQueueImpl(), null));
            Handler handler = new Handler(Looper.getMainLooper());
            engine.setHandler(handler);
            engine.setSensChannel(new PermissionDialogController(RuntimeEnvironment.getApplication(), handler, false, "Desktop").getHost());
            engine.setReceiverView(Robolectric.buildActivity(ReceiverViewActivity.class).get());
            engine.launch();

            Map<String, Integer> channels = host.awaitSession(20000);
            assertTrue(channels.toString(), channels.keySet().containsAll(Arrays.asList("CTXTW  ", "CTXCLIP", "CTXCTL ")));
        }
    }
}
