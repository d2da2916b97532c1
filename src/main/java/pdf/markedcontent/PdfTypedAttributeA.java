/*
 * Creates or wraps an OCG property list and reads or writes its Name string through the underlying
 * dictionary; wrapping rejects any dictionary with a different Type.
 */
package pdf.markedcontent;

import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;

/**
 * Typed attribute whose Type entry is the OCG name, carrying a single string Name
 * entry.
 */
public class PdfTypedAttributeA extends com.tom_roush.pdfbox.pdmodel.documentinterchange.markedcontent.PDPropertyList {
    public PdfTypedAttributeA(String str) {
        // The type is set before the name, so a new list always carries both entries.
        dict.setItem(COSName.TYPE, COSName.OCG);
        setValue(str);
    }

    public PdfTypedAttributeA(COSDictionary dictionary) {
        super(dictionary);
        COSBase typeName = dictionary.getItem(COSName.TYPE);
        COSName expectedType = COSName.OCG;
        // A dictionary with no Type entry leaves typeName null, so this call throws
        // NullPointerException instead of the IllegalArgumentException below.
        if (!typeName.equals(expectedType)) {
            throw new IllegalArgumentException("Provided dictionary is not of type '" + expectedType + "'");
        }
    }

    public String getValue() {
        // Returns null when no Name entry is present.
        return dict.getString(COSName.NAME);
    }

    public void setValue(String str) {
        dict.setString(COSName.NAME, str);
    }

    @Override
    public String toString() {
        // Appends the Name in parentheses, so a value of Layer1 adds " (Layer1)".
        return super.toString() + " (" + getValue() + ")";
    }
}
