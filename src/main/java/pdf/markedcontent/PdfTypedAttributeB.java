package pdf.markedcontent;

import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;

/**
 * Typed attribute marked only by its Type entry, with no fields of its own.
 */
public class PdfTypedAttributeB extends com.tom_roush.pdfbox.pdmodel.documentinterchange.markedcontent.PDPropertyList {
    public PdfTypedAttributeB() {
        dict.setItem(COSName.TYPE, COSName.OCMD);
    }

    public PdfTypedAttributeB(COSDictionary dictionary) {
        super(dictionary);
        COSBase typeName = dictionary.getItem(COSName.TYPE);
        COSName expectedType = COSName.OCMD;
        // Fails fast when the Type entry is not OCMD; a missing entry gives a null
        // typeName.
        if (!typeName.equals(expectedType)) {
            throw new IllegalArgumentException("Provided dictionary is not of type '" + expectedType + "'");
        }
    }
}
