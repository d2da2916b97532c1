package com.pelvaro.client.icaprofile;

/**
 * A listener used to be notified of property values in an INI file.
 * @see IniParser
*/
public interface IniParserListener {
    /**
     * A section in an INI file is detected.
     * @param sectionName The section name.
     */
    void foundSection(IniParser source, String sectionName);

    /**
     * A property has been defined in an INI file.
     * @param sectionName The section name.
     * @param key The property key.
     * @param value The property value.
     */
    void foundProperty(IniParser source,
		       String sectionName, String key, String value);

    /**
     * Presented with a potential error.
     * @param line The input line associated with the error.
     * @param msg A description of the error.
     * @return If it is OK to continue.
     */
    boolean foundError(IniParser source, String line, String msg);
}
