/*
 * Singleton holding three caches built once when the class loads; only the primary cache is handed
 * out, and the combined cache is derived from the secondary one.
 */
package config.holder;

import config.cache.Cache;
import config.cache.Caches;

public final class SharedConfig {
  public static final SharedConfig INSTANCE = new SharedConfig();

  private static final Cache primaryCache = Caches.create();
  private static final Cache secondaryCache = Caches.create();
  private static final Cache combinedCache = Caches.derive(secondaryCache);

  private SharedConfig() {

  }

  public Cache getPrimaryCache() {
    return primaryCache;
  }

}
