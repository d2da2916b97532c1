// Stand-in for the Samsung key bypass SDK's service (keybypass.KeyBypassService; not on Maven Central): keeps the
// bypass switch of each component of this app. The system side that would route the keys is a device this machine
// lacks. Used by SystemKeyBypass.
package keybypass;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.Set;

public class KeyBypassService {
    private final Context context;
    private final Set<ComponentName> bypassed = new HashSet<>();

    KeyBypassService(Context context) {
        this.context = context;
    }

    public synchronized void setBypassEnabled(ComponentName componentName, boolean enabled)
            throws PackageManager.NameNotFoundException {
        if (!context.getPackageName().equals(componentName.getPackageName())) {
            throw new PackageManager.NameNotFoundException(componentName.flattenToString());
        }
        if (enabled) {
            bypassed.add(componentName);
        } else {
            bypassed.remove(componentName);
        }
    }
}
