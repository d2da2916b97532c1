package app.xml;

import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * Takes parser events through the inherited XMLDocumentHandler methods and ready DOM nodes through the append
 * methods. setResult chooses the target document.
 */
interface PsviWriter extends org.apache.xerces.xni.XMLDocumentHandler{
    
    /** Set the DOMResult object which this writer will write to */
    void setResult(DOMResult result);
    
    public void appendText(Text text);
    
    public void appendDocumentType(DocumentType doctype);
    
    public void appendCdataSection(CDATASection cdata);
    
    public void appendComment(Comment c);
    
    public void appendProcessingInstruction(ProcessingInstruction pi);
    
    /** 
     * Used to inform the writer it should ignore text content.
     */
    public void setIgnoreText(boolean ignore);
    
} // interface PsviWriter
