package app.xml;

import javax.xml.transform.dom.DOMResult;

import org.apache.xerces.dom.ElementImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.apache.xerces.dom.PSVIAttrNSImpl;
import org.apache.xerces.dom.PSVIDocumentImpl;
import org.apache.xerces.dom.PSVIElementNSImpl;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * Writes validation results into the nodes of a {@link DOMResult}: attributes
 * added during validation, schema type information and character data.
 */
final class DomBuilder implements PsviWriter {

    // private fields
    private Document document = null;
    /**
     * Non-null only when the target document is a CoreDocumentImpl. The typed-attribute and element-type
     * paths in startElement and endElement depend on it.
     */
    private org.apache.xerces.dom.CoreDocumentImpl domDocument = null;
    /**
     * True when the document is a PSVIDocumentImpl. In that case the PSVI object itself is also stored on each
     * node.
     */
    private boolean deferred = false;
    private boolean ignoringText = false;
    /**
     * One QName buffer is refilled by attributes.getName on every loop pass. One builder must therefore
     * not be driven from two threads at once.
     */
    private final org.apache.xerces.xni.QName attribute = new org.apache.xerces.xni.QName();
    private final NodeSource nodeSource;

    public DomBuilder(NodeSource nodeSource) {
        this.nodeSource = nodeSource;
    }


    public void setIgnoreText(boolean ignore) {
        ignoringText = ignore;
    }

    /**
     * Sets the attribute type from the PSVI, preferring getMemberTypeDefinition() and falling back to
     * getTypeDefinition(). Returns false when neither exists; otherwise returns isIDType(), which the caller uses to mark an ID attribute.
     */
    private boolean applySchemaType(org.apache.xerces.dom.AttrImpl attr, org.apache.xerces.xs.AttributePSVI psvi) {
        if (deferred) {
            ((PSVIAttrNSImpl) attr).setPSVI(psvi);
        }

            org.apache.xerces.xs.XSTypeDefinition type = psvi.getMemberTypeDefinition();
            if (type == null) {
                type = psvi.getTypeDefinition();
                if (type == null) return false;
            }

        attr.setType(type);
        return ((org.apache.xerces.impl.dv.XSSimpleType) type).isIDType();
    }

    public final void setDocumentSource(org.apache.xerces.xni.parser.XMLDocumentSource components) {}

    public final org.apache.xerces.xni.parser.XMLDocumentSource getDocumentSource() { return null; }

    public final void endGeneralEntity(String name, org.apache.xerces.xni.Augmentations augs) {}

    public final void xmlDecl(String target, String data, String encoding, org.apache.xerces.xni.Augmentations augs) {}

    /**
     * The first psviAttsLen entries of attributes are taken to match the element's DOM attributes
     * index for index. Later entries are new and are added here.
     */
    public final void startElement(org.apache.xerces.xni.QName element, org.apache.xerces.xni.XMLAttributes attributes, org.apache.xerces.xni.Augmentations augs) {
        Element elem = (Element) nodeSource.getCurrentNode();
        NamedNodeMap tagAtts = elem.getAttributes();
        int psviAttsLen = tagAtts.getLength();

        if (domDocument != null) {
            // Typing the attributes already present needs a CoreDocumentImpl document.
            for (int i = 0; i < psviAttsLen; i++) {
                org.apache.xerces.dom.AttrImpl att = (org.apache.xerces.dom.AttrImpl) tagAtts.item(i);
                org.apache.xerces.xs.AttributePSVI psvi = (org.apache.xerces.xs.AttributePSVI)
                    attributes.getAugmentations(i).getItem("ATTRIBUTE_PSVI");
                if (psvi != null && applySchemaType(att, psvi))
                    ((ElementImpl) elem).setIdAttributeNode(att, true);
            }
        }

        int len = attributes.getLength();
        if (len > psviAttsLen) {
            if (domDocument == null) {
                // Without a CoreDocumentImpl document the attributes are added as plain DOM with no type info.
                for (int i = psviAttsLen; i < len; i++) {
                    attributes.getName(i, attribute);
                    org.apache.xerces.xni.QName qname = attribute;
                    elem.setAttributeNS(qname.uri, qname.rawname,
                                        attributes.getValue(i));
                }
            }
            else {
                for (int i = psviAttsLen; i < len; i++) {
                    attributes.getName(i, attribute);

                    org.apache.xerces.dom.CoreDocumentImpl doc = domDocument;
                    org.apache.xerces.xni.QName qname = attribute;
                    // The attribute is created through the CoreDocumentImpl document so that a schema type can
                    // be attached to it.
                    org.apache.xerces.dom.AttrImpl att = (org.apache.xerces.dom.AttrImpl)
                        doc.createAttributeNS(qname.uri,
                                                qname.rawname, qname.localpart);

                    att.setValue(attributes.getValue(i));
                    elem.setAttributeNodeNS(att);

                    // update info set
                    org.apache.xerces.xs.AttributePSVI psvi = (org.apache.xerces.xs.AttributePSVI)
                        attributes.getAugmentations(i).getItem("ATTRIBUTE_PSVI");
                    if (psvi != null && applySchemaType(att, psvi))
                        ((ElementImpl) elem).setIdAttributeNode(att, true);
                    att.setSpecified(false);
                }
            }
        }
    }

    public final void doctypeDecl(String name, String publicId, String systemId, org.apache.xerces.xni.Augmentations augs) {}

    public final void startCDATA(org.apache.xerces.xni.Augmentations augs) {}

    public final void appendCdataSection(CDATASection cdata) {}

    public final void appendDocumentType(DocumentType doctype) {}

    public final void textDecl(String data, String encoding, org.apache.xerces.xni.Augmentations augs) {}

    public final void appendComment(Comment comment) {}

    public final void processingInstruction(String name,
                              org.apache.xerces.xni.XMLString data,
                              org.apache.xerces.xni.Augmentations augs) {}

    public final void comment(org.apache.xerces.xni.XMLString text, org.apache.xerces.xni.Augmentations augs) {}

    /**
     * Appends a text node to the current element unless text is being ignored. setResult must have
     * been given a non-null result first, or document is null and this throws.
     */
    public final void characters(org.apache.xerces.xni.XMLString text, org.apache.xerces.xni.Augmentations augs) {
        if (!ignoringText)
            ((Element)nodeSource.getCurrentNode()).appendChild(
                        document.createTextNode(text.toString())
                        );
    }

    public final void endCDATA(org.apache.xerces.xni.Augmentations augs) {}

    public final void endDocument(org.apache.xerces.xni.Augmentations augs) {}

    /**
     * Handled exactly like characters.
     */
    public final void ignorableWhitespace(org.apache.xerces.xni.XMLString text, org.apache.xerces.xni.Augmentations augs) {
        characters(text, augs);
    }

    public final void startGeneralEntity(String target, org.apache.xerces.xni.XMLResourceIdentifier data, String encoding, org.apache.xerces.xni.Augmentations augs) {}

    public final void appendProcessingInstruction(ProcessingInstruction pi) {}

    public final void appendText(Text text) {}

    public final void startDocument(org.apache.xerces.xni.XMLLocator name, String baseSystemId, org.apache.xerces.xni.NamespaceContext identifier, org.apache.xerces.xni.Augmentations augs) {}

    /**
     * Takes the element type from the ELEMENT_PSVI augmentation, preferring getMemberTypeDefinition()
     * over getTypeDefinition(). Nothing happens without augs or a CoreDocumentImpl document.
     */
    public final void endElement(org.apache.xerces.xni.QName element, org.apache.xerces.xni.Augmentations augs) {
        Node node = nodeSource.getCurrentNode();
        if (augs != null && domDocument != null) {
            org.apache.xerces.xs.ElementPSVI psviElement = (org.apache.xerces.xs.ElementPSVI) augs.getItem("ELEMENT_PSVI");
            if (psviElement != null) {
                if (deferred) {
                    ((PSVIElementNSImpl) node).setPSVI(psviElement);
                }

                org.apache.xerces.xs.XSTypeDefinition elementType = psviElement.getMemberTypeDefinition();
                if (elementType == null)
                    elementType = psviElement.getTypeDefinition();
                ((ElementNSImpl) node).setType(elementType);
            }

        }
    }

    /**
     * Attributes are handled first, then the element's own type.
     */
    public final void emptyElement(org.apache.xerces.xni.QName element, org.apache.xerces.xni.XMLAttributes attributes, org.apache.xerces.xni.Augmentations augs) {
        startElement(element,attributes,augs);
        endElement(element, augs);
    }

    /**
     * ignoringText is reset on every call, so setIgnoreText must be called after setResult.
     */
    public void setResult(DOMResult result) {
        ignoringText = false;
        if (result != null) {
            final Node node = result.getNode();
            // When the result node is not a Document, its owner document is used.
            document = node.getNodeType() == Node.DOCUMENT_NODE
                ? (Document) node
                : node.getOwnerDocument();
            domDocument = document instanceof org.apache.xerces.dom.CoreDocumentImpl
                ? (org.apache.xerces.dom.CoreDocumentImpl) document : null;
            deferred = document instanceof PSVIDocumentImpl;
        }
        else {
            // A null result clears all state, and later text events then fail on the null
            // document.
            document = null;
            domDocument = null;
            deferred = false;
        }
    }
}
