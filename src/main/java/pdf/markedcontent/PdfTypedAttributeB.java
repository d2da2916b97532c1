package pdf.markedcontent;

import pdfobjects.PdfDictionary;
import pdfobjects.PdfName;
import pdfobjects.PdfObject;

/**
 * Typed attribute marked only by its Type entry, with no fields of its own.
 */
public class PdfTypedAttributeB extends com.tom_roush.pdfbox.pdmodel.documentinterchange.markedcontent.PDPropertyList {
    public PdfTypedAttributeB() {
        dict.setItem(PdfName.TYPE, PdfName.TYPED_ATTRIBUTE_B);
    }

    public PdfTypedAttributeB(PdfDictionary dictionary) {
        super(dictionary);
        PdfObject typeName = dictionary.getItem(PdfName.TYPE);
        PdfName expectedType = PdfName.TYPED_ATTRIBUTE_B;
        // Fails fast when the Type entry is not TYPED_ATTRIBUTE_B; a missing entry gives a null
        // typeName.
        if (!typeName.equals(expectedType)) {
            throw new IllegalArgumentException("Provided dictionary is not of type '" + expectedType + "'");
        }
    }
}
