/*
 * Loads .ica content, an ini-style file, into a profile layered over a base profile, parsing it
 * line by line in the constructor through IniReader and IcaFileListener. A bare key is looked up
 * first under the section chosen from ApplicationServers, then under WFClient for ClientName only,
 * then as given.
 */
package com.pelvaro.hdx.client.icaprofile;

import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.LogHelper;


import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

class IcaFileProfile extends IcaProfileHolder {

    private String section;  // key listed under ApplicationServers

    IcaFileProfile(Profile base, String icaFileContent) throws IOException {
        // The file is parsed here: each entry is passed to IcaFileListener#onEntry,
        // which calls setProperty() on this profile.
        super(base);

        LogHelper.LogSink tag = LogHelper.createLogger(4, 256L, "ICAFILE.");
        StringReader sr = new StringReader(icaFileContent);
        Runnable killStringReader = ClientUtil.createCloseTask(sr, tag);
        BufferedReader br = new BufferedReader(sr);
        Runnable killBufferReader = ClientUtil.createCloseTask(br, tag, killStringReader);

        IcaFileListener listener = new IcaFileListener(this);
        String cc = null;
        try {
            for (; ; ) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                // The value parseLine returns is passed into the next call, so it starts as null
                // and carries across every line in order.
                cc = IniReader.parseLine(line, cc, listener);
            }
        } finally {
            // Closes cascade, so only need kill outer.
            killBufferReader.run();
        }
    }

    @Override
    public String getProperty(String key) {
        // section stays unset until an ApplicationServers entry has been parsed. Keys already in
        // full form, as the listener stores them, are found by the last fallback.
        String val = super.getProperty(Profile.ProfileValues.key("user", section, key));
        if (val == null && "ClientName".equals(key)) {
            val = super.getProperty(Profile.ProfileValues.key("user", "WFClient", key));
        }
        if (val == null) {
            val = super.getProperty(key);
        }
        return val;
    }

    static void setSection(IcaFileProfile me, String section) {
        me.section = section;
    }
}
