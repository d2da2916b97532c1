package callbacks;

import android.content.ComponentName;
import android.os.IBinder;

/**
 * Told of the binding to the session manager service.
 */
public interface BindingListener {
    void onServiceConnected(ComponentName name, IBinder service);

    void onServiceDisconnected(ComponentName name);

    default void onBindingDied(ComponentName name) {
    }

    default void onNullBinding(ComponentName name) {
    }
}
