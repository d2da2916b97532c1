package com.pelvaro.client.pnagent.codec;

public class Ctx1Codec {
    
    /**
     * Encode a string via the ctx1 algorithm to convert 16-bit characters into
     * escaped 8-bit characters.
     * 
     * @param str
     *            the string to encode
     * 
     * @return the encoded string as 8-bit characters
     */
    public static String encodeString(String str) {
        int strLength = str.length();
        
        int preserveMask = 0;
        String bufReturn = "";
        for (int i = 0; i < strLength; i++) {
            int ch = str.charAt(i);
            
            preserveMask = ch & 0xff ^ preserveMask ^ 0xa5;
            
            // return the encrypted char (low byte)
            // capital 'A', fits in the ASCII range
            char r = (char) ('A' + (preserveMask >> 4 & 0x0f));
            char r2 = (char) ('A' + (preserveMask & 0x0f));
            bufReturn += r;
            bufReturn += r2;
            
            preserveMask = (ch >> 8 & 0xff) ^ preserveMask ^ 0xa5;
            
            // return the encrypted char (high byte)
            // capital 'A', fits in the ASCII range
            r = (char) ('A' + (preserveMask >> 4 & 0x0f));
            r2 = (char) ('A' + (preserveMask & 0x0f));
            bufReturn += r;
            bufReturn += r2;
        }
        
        return bufReturn;
    }
    
    public static char[] encodeArray(char[] bufArray) {
        int bufLength = bufArray.length;
        char[] bufCtx1 = new char[bufLength * 2 * 2]; // 4 bytes per UTF-16 character
        
        int preserveMask = 0;
        for (int i = 0, posCtx1 = 0; i < bufLength; i++) {
            int ch = bufArray[i];
            
            preserveMask = ch & 0xff ^ preserveMask ^ 0xa5;
            
            // return the encrypted char (low byte)
            // capital 'A', fits in the ASCII range
            char r = (char) ('A' + (preserveMask >> 4 & 0x0f));
            char r2 = (char) ('A' + (preserveMask & 0x0f));
            bufCtx1[posCtx1++] = r;
            bufCtx1[posCtx1++] = r2;
            
            preserveMask = (ch >> 8 & 0xff) ^ preserveMask ^ 0xa5;
            
            // return the encrypted char (high byte)
            // capital 'A', fits in the ASCII range
            r = (char) ('A' + (preserveMask >> 4 & 0x0f));
            r2 = (char) ('A' + (preserveMask & 0x0f));
            bufCtx1[posCtx1++] = r;
            bufCtx1[posCtx1++] = r2;
        }
        
        return bufCtx1;
    }
}
