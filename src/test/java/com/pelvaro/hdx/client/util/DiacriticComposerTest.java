package com.pelvaro.hdx.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Names that arrive decomposed (a base letter then a combining mark, as some file systems store them) are
 * folded into precomposed characters before the mapped drive compares them.
 */
public class DiacriticComposerTest {

    @Test
    public void foldsEachBaseAndMarkPairAndLeavesTheRest() {
        // Latin acute and grave, and Japanese dakuten/handakuten, each pair becomes one character.
        assertEquals("caf\u00e9 \u00e0", DiacriticComposer.composeDiacritics("cafe\u0301 a\u0300"));
        assertEquals("\u304c\u3071", DiacriticComposer.composeDiacritics("\u304b\u3099\u306f\u309a"));
        // A mark with no base before it, or after a letter it has no form for, stays as it is.
        assertEquals("\u0301x", DiacriticComposer.composeDiacritics("\u0301x"));
        assertEquals("q\u0301", DiacriticComposer.composeDiacritics("q\u0301"));
        // A base is used once: the second mark of "e" + acute + acute stays.
        assertEquals("\u00e9\u0301", DiacriticComposer.composeDiacritics("e\u0301\u0301"));
        assertNull(DiacriticComposer.composeDiacritics(null));
    }
}
