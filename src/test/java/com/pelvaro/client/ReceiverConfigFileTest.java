/*
 * Writes a small config file to a temporary folder, reads it with ReceiverConfigFile and checks
 * the parsed Settings. It also checks that a missing file reads as failure and keeps the defaults.
 */
package com.pelvaro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The receiver's configuration file is read into one Settings: keys in any case, hex numbers, and
 * lines a '#' cuts; a key that is absent keeps its default.
 */
public class ReceiverConfigFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTheFileIntoSettings() throws Exception {
        File file = folder.newFile("receiverconfig.txt");
        try (FileWriter writer = new FileWriter(file)) {
            // The three lines cover a padded key with a mixed-case value, a hex value followed by
            // a '#' comment, and a plain decimal. CrashTestClickCount is absent, so it keeps its
            // default of -1.
            writer.write("loggingLevel = Info\nClassesToLog=0x5 # http\nSslSdkProtocolNumber=12\n");
        }
        ReceiverConfigFile config = new ReceiverConfigFile(null, file.getPath(), false);

        assertTrue(config.ReadConfig());
        ReceiverConfigFile.Settings settings = config.getSettings();
        assertEquals(4, settings.getLoggingLevel());
        assertEquals("info", settings.getLoggingLevelName());
        assertEquals(5L, settings.getClassesToLog());
        assertEquals(12, settings.getSslSdkProtocolNumber());
        assertEquals(-1, settings.getCrashTestClickCount());
        // The string form prints ClassesToLog as 0x and sixteen hex digits, so 5 appears as
        // 0x0000000000000005.
        assertTrue(config.GetConfigAsString().contains("ClassesToLog: 0x0000000000000005"));
    }

    @Test
    public void missingFileLeavesTheDefaults() {
        ReceiverConfigFile config = new ReceiverConfigFile(null, new File(folder.getRoot(), "absent.txt").getPath(), false);

        assertFalse(config.ReadConfig());
        assertEquals(6, config.getSettings().getLoggingLevel());
    }
}
