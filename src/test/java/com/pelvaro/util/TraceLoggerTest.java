/*
 * A LogFilterConfig with tracing on, the keyword "pin" and its space-padded form is registered
 * with LoggerInitializer. Three messages are then logged through Log, and each message that
 * reached Robolectric's ShadowLog is checked.
 */
package com.pelvaro.util;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import logconfig.LogFilterConfig;
import logging.LoggerInitializer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The logging backend masks messages with the words of the filter config that a facade registers. */
@RunWith(RobolectricTestRunner.class)
public class TraceLoggerTest {

    @Test
    public void masksDefaultAndPaddedWordsButNotBareKeywordsInsideOtherWords() {
        LoggerInitializer.register(new LogFilterConfig() {
            @Override
            public boolean isTracing() {
                return true;
            }

            @Override
            public Set<String> keywords() {
                return Collections.singleton("pin");
            }

            @Override
            public Set<String> paddedKeywords() {
                return Collections.singleton(" pin ");
            }
        });
        // Clearing the shadow log lets index 0 be the first message below.
        ShadowLog.clear();

        Log.i("Auth", "enter the pin now");
        // "spinner" contains "pin" but not " pin ", so it is kept.
        Log.i("Auth", "spinner shown");
        // This message is masked although neither configured word appears in it, so the mask comes
        // from words the backend holds by default.
        Log.i("Auth", "password expired");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Auth");
        assertEquals("*********** masked ***********", logs.get(0).msg);
        assertEquals("spinner shown", logs.get(1).msg);
        assertEquals("*********** masked ***********", logs.get(2).msg);
    }
}
