/*
 * IOException that records the name of the INI file it concerns.
 */
package com.pelvaro.client.icaprofile;

import java.io.IOException;

public class IniFileException extends IOException {
    private String gFilename;
    
    public IniFileException(String filename) {        
        gFilename = filename;
    }

    public String getFilename() {
        return gFilename;
    }
}
