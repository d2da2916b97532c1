package pdf.markedcontent;

import pdfobjects.PdfDictionary;
import pdfobjects.PdfName;
import pdfobjects.PdfObject;

/**
 * Typed attribute whose Type entry is the TYPED_ATTRIBUTE_A name, carrying a single string Value
 * entry.
 */
public class PdfTypedAttributeA extends com.tom_roush.pdfbox.pdmodel.documentinterchange.markedcontent.PDPropertyList {
    public PdfTypedAttributeA(String str) {
        dict.setItem(PdfName.TYPE, PdfName.TYPED_ATTRIBUTE_A);
        setValue(str);
    }

    public PdfTypedAttributeA(PdfDictionary dictionary) {
        super(dictionary);
        PdfObject typeName = dictionary.getItem(PdfName.TYPE);
        PdfName expectedType = PdfName.TYPED_ATTRIBUTE_A;
        // Rejects wrapping any dictionary whose Type differs; a dictionary with no Type entry
        // would make typeName null here.
        if (!typeName.equals(expectedType)) {
            throw new IllegalArgumentException("Provided dictionary is not of type '" + expectedType + "'");
        }
    }

    public String getValue() {
        return dict.getString(PdfName.VALUE);
    }

    public void setValue(String str) {
        dict.setString(PdfName.VALUE, str);
    }

    @Override
    public String toString() {
        // Appends the Value string to the base description, for example "... (abc)".
        return super.toString() + " (" + getValue() + ")";
    }
}
