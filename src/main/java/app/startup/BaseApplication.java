/*
 * Application subclass that installs MultiDex when its base context is attached, right after the
 * superclass has set that context.
 */
package app.startup;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

public class BaseApplication extends Application {
  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    MultiDex.install(this);
  }
 
}
