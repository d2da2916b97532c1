package com.pelvaro.client.icaprofile;

import com.pelvaro.client.util.CaseFoldString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

/*
 * Mechanism for incrementally rewriting (parts of) INI files.
 *
 * This is the simplest possible implementation. It does not support
 * rewriting sections in random order -- we assume sections are all
 * contiguous.
 *
 * This supports three operations: put(), remove(), and flush().
 *
 * remove is simply put with a "deleted" marker value; we keep track of
 * things which have been removed to handle them specially.
 *
 * "flush" copies an INI file from a reader to a writer, applying the
 * recorded changes.
 */
class ChangedProperties {
    // sections is used as a hash table mapping lower-cased
    // meta-section names to tables of sections, which are keyed by
    // CaseFoldString.  Each section maps CaseFoldString property keys
    // to String values.  CaseFoldString is used for the sub-levels so
    // that section and property names are case insensitive.
    private final Hashtable sections = new Hashtable();

    // This is set to "\0", which is here as proxy for "null" --
    // we need to be able store a "removed" value for a property
    // inside Values when it is flushed to the INI file.
    private final static String DELETED = "\0";

    // line terminator used for files
    private static String newline;

    /**
     * The separator is cached in a static field, so it is read only on the first construction; a
     * SecurityException falls back to "\n".
     */
    public ChangedProperties() {
	if (newline == null) {
	    try {
		newline = System.getProperty("line.separator", "\n");
	    } catch (SecurityException exc) {
		newline = "\n";
	    }
	}
    }

    /**
     * True while any meta-level still holds recorded changes; flush() removes the meta-level it
     * writes.
     */
    public boolean isChanged() {
	return !sections.isEmpty();
    }

    public boolean isChanged(String meta) {
	Hashtable h = getMeta(meta, false);
	return h != null && !h.isEmpty();
    }

    /**
     * Meta-level names are lower-cased here, so "User" and "user" share one table.
     */
    private Hashtable getMeta(String meta, boolean create) {
	String s = meta.toLowerCase();
	Hashtable h = (Hashtable)sections.get(s);
	if (create && h == null) {
	    h = new Hashtable();
	    sections.put(s, h);
	}
	return h;
    }

    private static Hashtable getSection(Hashtable meta, String section,
					boolean create) {
	return getSection(meta, new CaseFoldString(section), create);
    }

    private static Hashtable getSection(Hashtable meta, CaseFoldString section,
					boolean create) {
	Hashtable h = (Hashtable)meta.get(section);
	if (create && h == null) {
	    h = new Hashtable();
	    meta.put(section, h);
	}
	return h;
    }

    private static String getValue(Hashtable section, CaseFoldString key) {
	return (String)section.get(key);
    }

    private void removeMeta(String meta) {
	sections.remove(meta.toLowerCase());
    }

    private static void removeSection(Hashtable meta, String section) {
	removeSection(meta, new CaseFoldString(section));
    }

    private static void removeSection(Hashtable meta, CaseFoldString section) {
	meta.remove(section);
    }

    private static void removeValue(Hashtable section, CaseFoldString key) {
	section.remove(key);
    }

    /*
     * Change a property in a meta-level.
     *
     * A null value marks the property as removed.
     */
    void put(String meta, String section, String key, String value) {
	// A null value is stored as the DELETED marker, so put(m, s, k, null) behaves like remove(m,
	// s, k).
	String s = (value == null) ? DELETED : value;
	Hashtable h = getSection(getMeta(meta, true), section, true);
	h.put(new CaseFoldString(key), s);
    }

    /*
     * Remove a property in a meta-level.
     *
     * This keeps track of a "removed" status so it can be flushed to the
     * file if needed.
     */
    void remove(String meta, String section, String key) {
	put(meta, section, key, DELETED);
    }

    /*
     * Write out the changes of this meta-level.
     *
     * Fairly tricky: we try to copy the INI file into a Writer, while
     * updating the changed properties in the INI file.
     */
    void flush(String metaName, BufferedReader in, PrintWriter out) {
	try {
	    Hashtable meta = getMeta(metaName, true);
	    // record current section
	    String sectionName = "";
	    Hashtable section = null;
	    // Counts blank lines held back; they are written only before the next line that is
	    // actually output, so blank lines before dropped properties vanish.
	    int blank = 0;
	    // section header held back until a property of it is written
	    String pending_section = null;
	    // don't want to drop comments preceding a [section]
	    String pending_comments = "";
	    for (String line = in.readLine(); line != null;
		 line = in.readLine()) {
		String saved_line = line;

		// split off a trailing comment
		String comment;
		int commentpos = line.indexOf(';');
		if (commentpos >= 0) {
		    comment = line.substring(commentpos);
		    line = line.substring(0, commentpos);
		} else {
		    comment = "";
		}
		// Only text before the first ';' is parsed, so "key=a;b" is read as key "key" with value
		// "a".
		line = line.trim();

		// blank or comment-only line
		if (line.length() == 0) {
		    // While a section header is held back, blank and comment lines are queued with it, so
		    // they appear only if the section ends up with a visible property.
		    if (pending_section != null) {
			// record all comments till the next (non-deleted)
			// property to print out.
			pending_comments = pending_comments + saved_line +
			    newline;
			line = null;
		    } else if (saved_line.trim().length() == 0) {
			// drop the line for now; if we need to output
			// we'll restore it
			line = null;
			blank++;
		    } else {
			// restore comment
			line = saved_line;
		    }
		} else {
		    switch (line.charAt(0)) {
		    case '[':
			// finish previous section
			if (section != null) {
			    writeSection(out, section, null);
			    removeSection(meta, sectionName);
			}
			// discard comments held for the previous header
			pending_comments = "";
			int endpos = line.indexOf(']');
			// Needs at least one character between the brackets; with "[]" or no ']', the previous
			// section name and table stay in effect.
			if (endpos >= 2) {
			    sectionName = line.substring(1, endpos);
			    section = getSection(meta, sectionName, false);
			}
			// set section on pending record
			pending_section = saved_line;
			// drop the line (it goes as a pending record now)
			line = null;
			break;
		    default:
			int eqpos = line.indexOf('=');
			if (eqpos >= 0) {
			    CaseFoldString key = new CaseFoldString
				(line.substring(0, eqpos).trim());
			    String value;
			    if (section == null) {
				// no changes for this section
				value = null;
			    } else {
				value = getValue(section, key);
			    }
			    if (value == null) {
				// no entry, just restore unchanged line.
				line = saved_line;
			    } else if (value == DELETED) {
				// skip entry (drop the line)
				line = null;
			    } else {
				// replace entry with updated value but
				// keep the comment.
				line = key.toString() + "=" + value + comment;
			    }
			    if (section != null) {
				removeValue(section, key);
			    }
			    // A dropped line never releases the pending header; only the first written
			    // property does.
			    if (line == null || pending_section == null) {
				// record is simply rewritten.
			    } else {
				// first record in section; need
				// to output section too.
				line = pending_section + newline +
				pending_comments + line;
				pending_section = null;
				pending_comments = "";
			    }
			} else {
			    // not a property; keep the line as it was
			    line = saved_line;
			}
		    }
		}

		// output held-back blank lines and then the line, if we
		// want this in the destination file.
		if (line != null) {
		    while (blank > 0) {
			out.println();
			blank--;
		    }
		    out.println(line);
		}
	    }
	    // Changes left for the last section read from the file are appended at the end.
	    if (section != null) {
		writeSection(out, section, null);
		removeSection(meta, sectionName);
	    }
	    writeSections(out, meta);
	    // Once flushed, the meta-level counts as unchanged.
	    removeMeta(metaName);
	} catch (IOException exc) {
	    return;
	}
    }

    /*
     * These output all (other) sections to the output Writer.
     */
    private static void writeSections(PrintWriter out, Hashtable meta)
        throws IOException
    {
	for (Enumeration e = meta.keys(); e.hasMoreElements(); ) {
	    CaseFoldString sectionName = (CaseFoldString)e.nextElement();
	    Hashtable section = (Hashtable)meta.get(sectionName);
	    if (section != null && !section.isEmpty()) {
		writeSection(out, section, sectionName.toString());
		removeSection(meta, sectionName);
	    }
	}
    }

    /**
     * With a null sectionName no header is written, for appending to the current section;
     * otherwise a blank line and header come before the first non-deleted value, so a section of
     * only deletions writes nothing.
     */
    private static void writeSection(PrintWriter out, Hashtable section,
				     String sectionName) throws IOException {
	for (Enumeration e = section.keys(); e.hasMoreElements(); ) {
	    CaseFoldString key = (CaseFoldString)e.nextElement();
	    String value = getValue(section, key);
	    if (value == DELETED) {
		continue;
	    }
	    // output section header for first element
	    if (sectionName != null) {
		out.println();
		out.println("[" + sectionName + "]");
		sectionName = null;
	    }
	    out.println(key + "=" + value);
	}
    }
}
