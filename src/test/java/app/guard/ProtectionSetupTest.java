/*
 * Checks that blocking screen capture, seen as the window's FLAG_SECURE bit, depends on both the
 * activity's module and the policy value. LoginScreen is registered under AUTH_SCREEN,
 * ANTI_SCREEN_CAPTURE is applied to that module and the policy is switched on, all before any
 * activity is passed to a fresh ActivityTracker's onActivityStarted.
 */
package app.guard;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.WindowManager;

import com.pelvaro.appprotection.ProtectionModule;
import com.pelvaro.appprotection.ProtectionType;
import com.pelvaro.client.appprotection.AppProtection;

import java.util.HashMap;
import java.util.Map;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Screen capture is blocked on a started activity only when the activity belongs to a module that
 * asked for it and the policy is on; turning the policy off lifts it from the current activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtectionSetupTest {

    /**
     * LoginScreen is registered with the module below; OtherScreen never is, so it gives the
     * unprotected case.
     */
    public static class LoginScreen extends Activity { }

    public static class OtherScreen extends Activity { }

    /**
     * Puts one entry, the screen-capture type's policy key mapped to the given boolean, into a
     * fresh map and hands it to the policy API; the same helper switches the policy on and off.
     */
    private static void setScreenCapturePolicy(boolean on) {
        Map<String, Object> policies = new HashMap<>();
        policies.put(ProtectionType.ANTI_SCREEN_CAPTURE.getPolicyKey(), on);
        ProtectionSetup.INSTANCE.getPolicyApi().setPolicies(policies);
    }

    /**
     * Masks the window's attribute flags with FLAG_SECURE, so other flags set on the window do not
     * change the result.
     */
    private static boolean isSecure(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void screenCaptureFollowsModuleAndPolicy() {
        // addActivities takes a Kotlin KClass, so the Java class is converted first.
        KClass<? extends Activity> login = JvmClassMappingKt.getKotlinClass(LoginScreen.class);
        ProtectionSetup.INSTANCE.getFlagsApi().addActivities(ProtectionModule.AUTH_SCREEN, login);
        AppProtection.Companion.getInstance()
                .applyProtection(ProtectionModule.AUTH_SCREEN, ProtectionType.ANTI_SCREEN_CAPTURE);
        setScreenCapturePolicy(true);
        ActivityTracker tracker = new ActivityTracker();

        Activity other = Robolectric.buildActivity(OtherScreen.class).create().get();
        tracker.onActivityStarted(other);
        assertEquals(false, isSecure(other));

        Activity loginScreen = Robolectric.buildActivity(LoginScreen.class).create().get();
        tracker.onActivityStarted(loginScreen);
        assertEquals(true, isSecure(loginScreen));

        // No new start call follows, so the next assertion checks that the policy change reaches
        // an activity that was already started.
        setScreenCapturePolicy(false);
        assertEquals(false, isSecure(loginScreen));
    }
}
