package com.pelvaro.client.util;

/**
 * Replaces a base character followed by a combining mark with the single precomposed character.
 */
public class UnicodeRecomposer {
    private static charHashtable mapping;
    static {
        // _mapping_ is a hash table that contains hash tables for each modifier unicode character.
        // Then, the sub-hash tables contain precomposed characters for each base character.
        // To search for precomposed characters, one indexes into _mapping_ by the
        // modifier character, which points to a sub-hash, then search that sub-hash by the base
        // character.

        mapping = new charHashtable();
        charHashtable ht;

        // Japanese circles 〜パ
        ht = new charHashtable();
        // Hiragana ha, hi, fu, he, ho are three code points apart. Each base plus 2 is its
        // semi-voiced form, e.g. 0x306F becomes 0x3071.
        for (int i = 0x306f; i<=0x307b; i+=3) { // pa hiragana
            ht.put((char)i,(char)(i+2));
        }
        for (int i = 0x30cf; i<=0x30db; i+=3) { // pa katakana
            ht.put( ( char ) i, ( char ) (i + 2) );
        }
        mapping.put( ( char ) 0x309a, ht ); // (〜 + U+309A )

        // Japanese double dots 〜ゔバ
        ht = new charHashtable();
        // Each voiceable kana is followed directly by its voiced form, e.g. 0x304B becomes 0x304C.
        for (int i = 0x304b; i<=0x3061; i+=2) {  //ga hiragana
            ht.put( ( char ) i, ( char ) (i + 1) );
        }
        for (int i = 0x3064; i<=0x3078; i+=2) { //da hiragana
            ht.put( ( char ) i, ( char ) (i + 1) );
        }
        for (int i = 0x306f; i<=0x307b; i+=3) { // ba hiragana
            ht.put( ( char ) i, ( char ) (i + 1) );
        }
        ht.put((char)0x3046, (char)0x3094);   // u
        for (int i = 0x30ab; i<=0x30c1; i+=2) {  //ga katakana
            ht.put( ( char ) i, ( char ) (i + 1) );
        }
        for (int i = 0x30c4; i<=0x30c8; i+=2) { //da katakana
            ht.put( ( char ) i, ( char ) (i + 1) );
        }
        for (int i = 0x30cf; i<=0x30db; i+=3) { // ba katakana
            ht.put( ( char ) i, ( char ) (i + 1) );
        }
        // 0x30EF..0x30F2 plus 8 gives 0x30F7..0x30FA.
        for (int i = 0x30ef; i<=0x30f2; i+=1) { // va katakana
            ht.put( ( char ) i, ( char ) (i + 8) );
        }
        ht.put( ( char ) 0x30a6, ( char ) 0x30f4);   // u
        mapping.put( ( char ) 0x3099, ht);  // (〜 + U+3099 )

        // Accents on Latin characters.
        ht = new charHashtable();
        ht.put( 'A', ( char ) 0xC0 );
        ht.put( 'a', ( char ) 0xE0 );
        ht.put( 'E', ( char ) 0xC8 );
        ht.put( 'e', ( char ) 0xE8 );
        ht.put( 'I', ( char ) 0xCC );
        ht.put( 'i', ( char ) 0xEC );
        ht.put( 'O', ( char ) 0xD2 );
        ht.put( 'o', ( char ) 0xF2 );
        ht.put( 'U', ( char ) 0xD9 );
        ht.put( 'u', ( char ) 0xF9 );
        mapping.put( ( char ) 0x300, ht); //grave

        ht = new charHashtable();
        ht.put( 'A', ( char ) 0xC1 );
        ht.put( 'a', ( char ) 0xE1 );
        ht.put( 'E', ( char ) 0xC9 );
        ht.put( 'e', ( char ) 0xE9 );
        ht.put( 'I', ( char ) 0xCD );
        ht.put( 'i', ( char ) 0xED );
        ht.put( 'O', ( char ) 0xD3 );
        ht.put( 'o', ( char ) 0xF3 );
        ht.put( 'U', ( char ) 0xDA );
        ht.put( 'u', ( char ) 0xFA );
        ht.put( 'Y', ( char ) 0xDD );
        ht.put( 'y', ( char ) 0xFD );
        mapping.put( ( char ) 0x301, ht); // acute

        ht = new charHashtable();
        ht.put( 'A', ( char ) 0xC2 );
        ht.put( 'a', ( char ) 0xE2 );
        ht.put( 'E', ( char ) 0xCA );
        ht.put( 'e', ( char ) 0xEA );
        ht.put( 'I', ( char ) 0xCE );
        ht.put( 'i', ( char ) 0xEE );
        ht.put( 'O', ( char ) 0xD4 );
        ht.put( 'o', ( char ) 0xF4 );
        ht.put( 'U', ( char ) 0xDB );
        ht.put( 'u', ( char ) 0xFB );
        mapping.put( ( char ) 0x302, ht); // circumflex

        ht = new charHashtable();
        ht.put( 'A', ( char ) 0xC3 );
        ht.put( 'a', ( char ) 0xE3 );
        ht.put( 'O', ( char ) 0xD5 );
        ht.put( 'o', ( char ) 0xF5 );
        ht.put( 'N', ( char ) 0xD1 );
        ht.put( 'n', ( char ) 0xF1 );
        mapping.put( ( char ) 0x303, ht); // tilde

        ht = new charHashtable();
        ht.put( 'A', ( char ) 0xC4 );
        ht.put( 'a', ( char ) 0xE4 );
        ht.put( 'E', ( char ) 0xCB );
        ht.put( 'e', ( char ) 0xEB );
        ht.put( 'I', ( char ) 0xCF );
        ht.put( 'i', ( char ) 0xEF );
        ht.put( 'O', ( char ) 0xD6 );
        ht.put( 'o', ( char ) 0xF6 );
        ht.put( 'U', ( char ) 0xDC );
        ht.put( 'u', ( char ) 0xFC );
        ht.put( 'Y', ( char ) 0x9F );
        ht.put( 'y', ( char ) 0xFF );
        mapping.put( ( char ) 0x308, ht); // dia

        ht = new charHashtable();
        ht.put( 'A', ( char ) 0xC5 );
        ht.put( 'a', ( char ) 0xE5 );
        mapping.put( ( char ) 0x30a, ht); // Ring Above

        ht = new charHashtable();
        ht.put( 'C', ( char ) 0xC7 );
        ht.put( 'c', ( char ) 0xE7 );
        mapping.put( ( char ) 0x327, ht); // cedilla
    }

    public static String recompose(String text) {
        if (text != null) {
            char[] textChar = text.toCharArray();
            // Scans from the end and stops at j=1, so a mark at index 0 has no base and is left
            // alone. After a merge, j-- skips the new composed character, so one base takes only
            // one mark.
            for (int j = textChar.length - 1; j > 0; j--) {
                // Do we need to recompose character j to j-1 ?
                charHashtable ht = (charHashtable)mapping.get(textChar[j]);
                if (ht != null) {
                    Character composed = (Character)ht.get(textChar[j-1]);
                    if (composed != null) {
                        // The base character is followed by the modifier; replace the pair with the
                        // composed character and blank out the modifier, which is dropped below.
                        textChar[j] = '\0';
                        textChar[j-1] = composed.charValue();
                        j--;
                    }
                }
            }
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < textChar.length; i++) {
                // Drops the blanked modifiers. Any NUL already in the input is removed as well.
                if (textChar[i] != '\0') {
                    result.append(textChar[i]);
                }
            }
            text = result.toString();
        }
        return text;
    }

    static class charHashtable extends IntHashtable {
        public void put(char key1, char key2) {
            super.put(key1, key2);
        }
        public void put(int key1, char key2) {
            super.put(key1, key2);
        }
        public void put(char key1, Object ht) {
            super.put(key1, ht);
        }
        public Object get(char key) {
            return super.get(key);
        }
    }
}
