/*
 * Mutable record of one application, filled in field by field by the enumeration handler as
 * elements are parsed. String fields start as empty strings rather than null, and both lists start
 * empty with room for two entries.
 */
package com.pelvaro.client.pnagent.contenthandlers;

import java.util.ArrayList;

/**
 * Node of the parsed Application Enumeration xml returned by a PNAgent basically containing info related to an app like:
 * app name, description, folder, icon etc.
 *
 */
public class AppData {
    private static final int ClientTypeCount = 2;
    private static final int FileExtensionCount = 2;

    public String fName;
    public String inName;
    public String contentAddress;
    public String folder;
    public String description;
    public String icon;
    public ArrayList<String> clientTypes;

    /**
     * bWantIcon, iconBpp, iconSize and iconFormat describe the best icon variant seen so far, and
     * iconData holds only that variant's text.
     */
    public boolean bWantIcon;
    public int iconBpp;
    public int iconSize;
    public String iconData;
    public String iconFormat;

    public ArrayList<String> fileExtensions;
    /**
     * Set only from the appisdesktop attribute of a Settings element; otherwise it stays false.
     */
    public boolean bAppIsDesktop;

    public AppData() {
        description = new String();
        inName = new String();
        fName = new String();
        icon = new String();
        contentAddress = new String();
        folder = new String();
        clientTypes = new ArrayList<String>(ClientTypeCount);
        iconData = new String();
        iconFormat = new String();
        fileExtensions = new ArrayList<String>(FileExtensionCount);
    }

    @Override
    public String toString() {
        return "fName=" + fName + " inName=" + inName + " folderPath=" + folder + "ContentAddress=" + contentAddress
                + " fileExtensions=" + fileExtensions + " AppIsDesktop=" + bAppIsDesktop;
    }
}
