/*
 * Maps Koin log levels to small case numbers, indexed by ordinal: DEBUG is 1, INFO 2, ERROR 3, and
 * every other level 0.
 */
package logging;

import org.koin.core.logger.Level;

public abstract class LogLevelMap {
    // Switch indices for Koin log levels
    public static final int[] $SwitchMap$org$koin$core$logger$Level = new int[Level.values().length];

    static {
        $SwitchMap$org$koin$core$logger$Level[Level.DEBUG.ordinal()] = 1;
        $SwitchMap$org$koin$core$logger$Level[Level.INFO.ordinal()] = 2;
        $SwitchMap$org$koin$core$logger$Level[Level.ERROR.ordinal()] = 3;
    }
}
