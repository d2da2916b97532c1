package com.pelvaro.hdx.client.util;

/**
 * Folds a base letter followed by a combining mark into one precomposed character, e.g. "e" +
 * U+0301 becomes U+00E9.
 */
public class DiacriticComposer {

    public DiacriticComposer() {
    }

    /**
     * Maps a char to either a Character (the composed result) or a nested CharMap (keyed by the
     * combining mark).
     */
    static class CharMap extends IntKeyMap {
        Object lookup(char ref) {
            return super.get(ref);
        }

        void put(char from, char to) {
            super.put(from, to);
        }

        void put(char from, Object to) {
            super.put(from, to);
        }

        void put(int from, char to) {
            super.put(from, to);
        }
    }

    private static CharMap combiningMarkMap = new CharMap();

    static {

        CharMap combiningVoicedMarkMap = new CharMap(); // for Japanese diacritic
        {
            // hiragana か to ち (3099 is the combining dakuten mark)
            int beginChar = 0x304b;
            int endChar = 0x3061;
            int step = 2;
            // Voiced kana sit one code point after the base, so c + 1 gives the voiced form; step
            // 2 skips over the voiced forms themselves.
            for (int c = beginChar; c <= endChar; c += step) {
                combiningVoicedMarkMap.put(c, (char) (c + 0x1));
            }
            // hiragana つ to へ (3099 is the combining dakuten mark)
            beginChar = 0x3064;
            endChar = 0x3078;
            step = 2;
            for (int c = beginChar; c <= endChar; c += step) {
                combiningVoicedMarkMap.put(c, (char) (c + 0x1));
            }
            // はひふへほ (3099 is the combining dakuten mark)
            beginChar = 0x306f;
            endChar = 0x307b;
            step = 3;
            // The は row alternates plain, voiced and semi-voiced forms, hence step 3; voiced is +1
            // and semi-voiced is +2.
            for (int c = beginChar; c <= endChar; c += step) {
                combiningVoicedMarkMap.put(c, (char) (c + 0x1));
            }
            combiningVoicedMarkMap.put((char) 0x3046, (char) 0x3094);
            // katakana カ to チ (3099 is the combining dakuten mark)
            beginChar = 0x30ab;
            endChar = 0x30c1;
            step = 2;
            for (int c = beginChar; c <= endChar; c += step) {
                combiningVoicedMarkMap.put(c, (char) (c + 0x1));
            }
            // katakana ツ to ト (3099 is the combining dakuten mark)
            beginChar = 0x30c4;
            endChar = 0x30c8;
            step = 2;
            for (int c = beginChar; c <= endChar; c += step) {
                combiningVoicedMarkMap.put(c, (char) (c + 0x1));
            }
            // ハヒフヘホ (3099 is the combining dakuten mark)
            beginChar = 0x30cf;
            endChar = 0x30db;
            step = 3;
            for (int c = beginChar; c <= endChar; c += step) {
                combiningVoicedMarkMap.put(c, (char) (c + 0x1));
            }
            // katakana ワ to ヲ map to ヷ to ヺ
            beginChar = 0x30ef;
            endChar = 0x30f2;
            step = 1;
            for (int c = beginChar; c <= endChar; c += step) {
                // These four voiced forms sit 8 code points above their bases, e.g. 0x30EF maps to
                // 0x30F7.
                combiningVoicedMarkMap.put(c, (char) (c + 0x8));
            }
            combiningVoicedMarkMap.put((char) 0x30A6, (char) 0x30F4);
        }

        CharMap combiningTrailingMarkMap = new CharMap(); // for Japanese
                                                          // diacritic
        {
            // はひふへほ (309A is the combining handakuten mark)
            int beginChar = 0x306f;
            int endChar = 0x307b;
            int step = 3;
            for (int c = beginChar; c <= endChar; c += step) {
                combiningTrailingMarkMap.put(c, (char) (c + 0x2));
            }
            // ハヒフヘホ (309A is the combining handakuten mark)
            beginChar = 0x30cf;
            endChar = 0x30db;
            step = 3;
            for (int c = beginChar; c <= endChar; c += step) {
                combiningTrailingMarkMap.put(c, (char) (c + 0x2));
            }
        }

        CharMap combiningGraveMap = new CharMap();
        {
            // 00C0 A LATIN CAPITAL LETTER A WITH GRAVE, 00C8 E LATIN CAPITAL
            // LETTER E WITH GRAVE, 00CC I LATIN CAPITAL LETTER I WITH GRAVE, 00D2
            // O LATIN CAPITAL LETTER O WITH GRAVE, 00D9 U LATIN CAPITAL LETTER U
            // WITH GRAVE
            // 00E0 a LATIN SMALL LETTER A WITH GRAVE, 00E8 e LATIN SMALL LETTER
            // E WITH GRAVE, 00EC i LATIN SMALL LETTER I WITH GRAVE, 00F2 o LATIN
            // SMALL LATTER O WITH GRAVE, 00F9 u LATIN SMALL LETTER U WITH GRAVE
            combiningGraveMap.put('A', (char) 0xc0);
            combiningGraveMap.put('a', (char) 0xe0);
            combiningGraveMap.put('E', (char) 0xc8);
            combiningGraveMap.put('e', (char) 0xe8);
            combiningGraveMap.put('I', (char) 0xcc);
            combiningGraveMap.put('i', (char) 0xec);
            combiningGraveMap.put('O', (char) 0xd2);
            combiningGraveMap.put('o', (char) 0xf2);
            combiningGraveMap.put('U', (char) 0xd9);
            combiningGraveMap.put('u', (char) 0xf9);
        }

        CharMap combiningAcuteMap = new CharMap();
        {
            // 00C1 A LATIN CAPITAL LETTER A WITH ACUTE, 00C9 E LATIN CAPITAL
            // LETTER E WITH ACUTE, 00CD I LATIN CAPITAL LETTER I WITH ACUTE, 00D3
            // O LATIN CAPITAL LETTER O WITH ACUTE, 00DA U LATIN CAPITAL LETTER U
            // WITH ACUTE, 00DD Y LATIN CAPITAL LETTER Y WITH ACUTE
            // 00E1 a LATIN SMALL LETTER A WITH ACUTE, 00E9 e LATIN SMALL LETTER
            // E WITH ACUTE, 00ED i LATIN SMALL LETTER I WITH ACUTE, 00F3 o LATIN
            // SMALL LATTER O WITH ACUTE, 00FA u LATIN SMALL LETTER U WITH ACUTE,
            // 00FD y LATIN SMALL LETTER Y WITH ACUTE
            combiningAcuteMap.put('A', (char) 0xc1);
            combiningAcuteMap.put('a', (char) 0xe1);
            combiningAcuteMap.put('E', (char) 0xc9);
            combiningAcuteMap.put('e', (char) 0xe9);
            combiningAcuteMap.put('I', (char) 0xcd);
            combiningAcuteMap.put('i', (char) 0xed);
            combiningAcuteMap.put('O', (char) 0xd3);
            combiningAcuteMap.put('o', (char) 0xf3);
            combiningAcuteMap.put('U', (char) 0xda);
            combiningAcuteMap.put('u', (char) 0xfa);
            combiningAcuteMap.put('Y', (char) 0xdd);
            combiningAcuteMap.put('y', (char) 0xfd);
        }

        CharMap combiningCircumflexMap = new CharMap();
        {
            // 00C2 A LATIN CAPITAL LETTER A WITH CIRCUMFLEX, 00CA E LATIN CAPITAL
            // LETTER E WITH CIRCUMFLEX, 00CE I LATIN CAPITAL LETTER I WITH
            // CIRCUMFLEX, 00D4 O LATIN CAPITAL LETTER O WITH CIRCUMFLEX, 00DB U
            // LATIN CAPITAL LETTER U WITH CIRCUMFLEX
            // 00E2 a LATIN SMALL LETTER A WITH CIRCUMFLEX, 00EA e LATIN SMALL
            // LETTER E WITH CIRCUMFLEX, 00EE i LATIN SMALL LETTER I WITH
            // CIRCUMFLEX, 00F4 o LATIN SMALL LATTER O WITH CIRCUMFLEX, 00FB u
            // LATIN SMALL LETTER U WITH CIRCUMFLEX
            combiningCircumflexMap.put('A', (char) 0xc2);
            combiningCircumflexMap.put('a', (char) 0xe2);
            combiningCircumflexMap.put('E', (char) 0xca);
            combiningCircumflexMap.put('e', (char) 0xea);
            combiningCircumflexMap.put('I', (char) 0xce);
            combiningCircumflexMap.put('i', (char) 0xee);
            combiningCircumflexMap.put('O', (char) 0xd4);
            combiningCircumflexMap.put('o', (char) 0xf4);
            combiningCircumflexMap.put('U', (char) 0xdb);
            combiningCircumflexMap.put('u', (char) 0xfb);
        }

        CharMap combiningTildeMap = new CharMap();
        {
            // 00C3 A LATIN CAPITAL LETTER A WITH TILDE, 00D1 N LATIN CAPITAL
            // LETTER N WITH TILDE, 00D5 O LATIN CAPITAL LETTER O WITH TILDE
            // 00E3 a LATIN SMALL LETTER A WITH TILDE, 00F1 n LATIN SMALL LETTER
            // N WITH TILDE, 00F5 o LATIN SMALL LATTER O WITH TILDE
            combiningTildeMap.put('A', (char) 0xc3); // A 
            combiningTildeMap.put('a', (char) 0xe3); // a 
            combiningTildeMap.put('O', (char) 0xd5); // O
            combiningTildeMap.put('o', (char) 0xf5); // o
            combiningTildeMap.put('N', (char) 0xd1); // N
            combiningTildeMap.put('n', (char) 0xf1); // n
        }

        CharMap combiningDiaeresisMap = new CharMap();
        {
            // 00C4 A LATIN CAPITAL LETTER A WITH DIAERESIS, 00CB E LATIN CAPITAL
            // LETTER E WITH DIAERESIS, 00CF I LATIN CAPITAL LETTER I WITH
            // DIAERESIS, 00D6 O LATIN CAPITAL LETTER O WITH DIAERESIS, 00DC U
            // LATIN CAPITAL LETTER U WITH DIAERESIS, Y maps to 009F
            // 00E4 a LATIN SMALL LETTER A WITH DIAERESIS, 00EB e LATIN SMALL
            // LETTER E WITH DIAERESIS, 00EF i LATIN SMALL LETTER I WITH
            // DIAERESIS, 00F6 o LATIN SMALL LATTER O WITH DIAERESIS, 00FC u LATIN
            // SMALL LETTER U WITH DIAERESIS, 00FF y LATIN SMALL LETTER Y WITH
            // DIAERESIS
            combiningDiaeresisMap.put('A', (char) 0xc4); // A
            combiningDiaeresisMap.put('a', (char) 0xe4); // a
            combiningDiaeresisMap.put('E', (char) 0xcb); // E
            combiningDiaeresisMap.put('e', (char) 0xeb); // e
            combiningDiaeresisMap.put('I', (char) 0xcf); // I
            combiningDiaeresisMap.put('i', (char) 0xef); // i
            combiningDiaeresisMap.put('O', (char) 0xd6); // O
            combiningDiaeresisMap.put('o', (char) 0xf6); // o
            combiningDiaeresisMap.put('U', (char) 0xdc); // U
            combiningDiaeresisMap.put('u', (char) 0xfc); // u
            combiningDiaeresisMap.put('Y', (char) 0x9f); // Y
            combiningDiaeresisMap.put('y', (char) 0xff); // y
        }

        CharMap combiningRingMap = new CharMap();
        {
            // 00C5 A LATIN CAPITAL LETTER A WITH RING ABOVE, 00E5 a LATIN SMALL
            // LETTER A WITH RING ABOVE
            combiningRingMap.put('A', (char) 0xc5); // A
            combiningRingMap.put('a', (char) 0xe5); // a
        }

        CharMap combiningCedillaMap = new CharMap();
        {
            // 00c7 C LATIN CAPITAL LETTER C WITH CEDILLA, 00e7 c LATIN SMALL
            // LETTER C WITH CEDILLA
            combiningCedillaMap.put('C', (char) 0xc7); // C
            combiningCedillaMap.put('c', (char) 0xe7); // c
        }
        // The outer map is keyed by the combining mark, and each inner map is keyed by the
        // preceding base letter.
        combiningMarkMap.put((char) 0x309A, combiningTrailingMarkMap); // combining
                                                                       // trailing 
                                                                       // mark
                                                                       // for
                                                                       // Japanese
                                                                       // diacritic
        combiningMarkMap.put((char) 0x3099, combiningVoicedMarkMap); // combining
                                                                     // voiced 
                                                                     // mark
                                                                     // for
                                                                     // Japanese
                                                                     // diacritic
        combiningMarkMap.put((char) 0x300, combiningGraveMap);
        combiningMarkMap.put((char) 0x301, combiningAcuteMap);
        combiningMarkMap.put((char) 0x302, combiningCircumflexMap);
        combiningMarkMap.put((char) 0x303, combiningTildeMap);
        combiningMarkMap.put((char) 0x308, combiningDiaeresisMap);
        combiningMarkMap.put((char) 0x30a, combiningRingMap);
        combiningMarkMap.put((char) 0x327, combiningCedillaMap);
    }

    public static String composeDiacritics(String sourceString) {
        if (sourceString != null) {
            char[] sourceChars = sourceString.toCharArray();
            // Scans right to left, so each mark is paired with the char just before it. The loop
            // stops at index 1, because a mark at index 0 has no base.
            for (int index = sourceChars.length - 1; index > 0; index--) {
                CharMap map = (CharMap) combiningMarkMap.lookup(sourceChars[index]);
                if (map != null) {
                    Character replaceChar = (Character) map.lookup(sourceChars[(index - 1)]);
                    if (replaceChar != null) {
                        // The consumed mark is set to 0 and dropped when the string is rebuilt.
                        // index-- skips the base so it cannot also act as a mark.
                        sourceChars[index] = 0;
                        sourceChars[(index - 1)] = replaceChar.charValue();
                        index--;
                    }
                }
            }
            StringBuffer sb = new StringBuffer();
            for (int index = 0; index < sourceChars.length; index++) {
                // Any U+0000 already in the input is also removed.
                if (sourceChars[index] != 0) {
                    sb.append(sourceChars[index]);
                }
            }
            sourceString = sb.toString();
        }
        return sourceString;
    }
}
