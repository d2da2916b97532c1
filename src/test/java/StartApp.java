/*
 * Boots the app under Robolectric with native graphics and a custom runner. start() resolves the
 * launcher activity from the manifest, builds it through its lifecycle and polls the main looper
 * until the splash progress view leaves VISIBLE. It then picks whichever of the four splash views
 * is visible, prints it and saves a screenshot of the window. One test calls start on an empty
 * repository; the other first seeds one store.
 */
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.factory.ServiceFactory2;
import com.pelvaro.Receiver.R;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import keystore.AndroidKeyStoreStandIn;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Starts the app as Android's launcher does: the Application from the manifest, then the activity that the
 * MAIN/LAUNCHER intent resolves to; prints what started and draws the first screen into target/start.png.
 */
@RunWith(StartApp.DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartApp {

    /** Installs the device's keystore before the Application is created, as the platform does. */
    public static class DeviceRunner extends RobolectricTestRunner {
        public DeviceRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            // bootstrappedClass gives the sandbox's copy of the class, so install acts on the
            // classes the app runs against, not the runner's own.
            sandbox.bootstrappedClass(AndroidKeyStoreStandIn.class).getMethod("install").invoke(null);
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }
    }

    @Test
    public void newInstallShowsEmptyState() throws Exception {
        assertEquals(R.id.splash_empty, start().getId());
    }

    @Test
    public void savedStoreShowsStoreList() throws Exception {
        // With one saved store in the repository before start, the launcher activity should list
        // that store by its name.
        StoreFrontStore store = new StoreFrontStore("store.example.test", new URL("https://store.example.test/Citrix/Store/discovery"), "store1");
        store.setName("Home Store");
        ServiceFactory2.createStoreRepository().addStore("store1", store);
        // The cast fails unless the visible view is a ListView, which catches a start that ended
        // on the empty or error view.
        ListView list = (ListView) start();
        assertEquals(R.id.splash_store_list, list.getId());
        assertEquals("Home Store", list.getAdapter().getItem(0));
    }

    private static View start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        // The class comes from manifest resolution, so the test follows whichever activity is
        // declared as the launcher.
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setClassName makes the intent explicit. setup() runs create, start, postCreate, resume
        // and visible.
        Activity activity = Robolectric.buildActivity(cls, launch.setClassName(app, cls.getName())).setup().get();
        View progress = activity.findViewById(R.id.splash_progress);
        // Each round runs queued main-thread work, then sleeps so background loading can post its
        // result. The loop stops when progress is no longer VISIBLE or after 400 rounds, about 10
        // s of sleep.
        for (int i = 0; i < 400 && progress.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Later ids win, so a result view beats a progress view still shown beside it. If no view
        // is visible, progress is returned.
        View visible = progress;
        for (int id : new int[] {R.id.splash_progress, R.id.splash_empty, R.id.splash_error, R.id.splash_store_list}) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                visible = activity.findViewById(id);
            }
        }
        System.out.println("Started: application " + app.getClass().getName() + ", activity " + activity.getClass().getName()
                + ", visible view " + app.getResources().getResourceEntryName(visible.getId())
                + (visible instanceof TextView ? " \"" + ((TextView) visible).getText() + "\"" : ""));
        View decor = activity.getWindow().getDecorView();
        // A zero width or height here makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream cannot open.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return visible;
    }
}
