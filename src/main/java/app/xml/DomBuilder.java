package app.xml;

import javax.xml.transform.dom.DOMResult;

import org.apache.xerces.dom.N_2;
import org.apache.xerces.dom.O_2;
import org.apache.xerces.dom.W_2;
import org.apache.xerces.dom.Y_2;
import org.apache.xerces.dom.Z_2;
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
     * Non-null only when the target document is an h_2. The typed-attribute and element-type paths
     * in S and x depend on it.
     */
    private org.apache.xerces.dom.h_2 domDocument = null;
    /**
     * True when the document is a Y_2. In that case the PSVI object itself is also stored on each
     * node.
     */
    private boolean deferred = false;
    private boolean ignoringText = false;
    /**
     * One QName buffer is refilled by attributes.h on every loop pass. One builder must therefore
     * not be driven from two threads at once.
     */
    private final org.apache.xerces.xni.c_2 attribute = new org.apache.xerces.xni.c_2();
    private final NodeSource nodeSource;

    public DomBuilder(NodeSource nodeSource) {
        this.nodeSource = nodeSource;
    }


    public void setIgnoreText(boolean ignore) {
        ignoringText = ignore;
    }

    /**
     * Sets the attribute type from the PSVI, preferring g() and falling back to c(). Returns false
     * when neither exists; otherwise returns A(), which the caller uses to mark an ID attribute.
     */
    private boolean applySchemaType(org.apache.xerces.dom.a_2 attr, org.apache.xerces.xs.a_2 psvi) {
        if (deferred) {
            ((W_2) attr).O0(psvi);
        }

            org.apache.xerces.xs.w_2 type = psvi.g();
            if (type == null) {
                type = psvi.c();
                if (type == null) return false;
            }

        attr.I0(type);
        return ((org.apache.xerces.impl.dv.h_2) type).A();
    }

    public final void K(org.apache.xerces.xni.parser.g_2 components) {}

    public final void L(String name, org.apache.xerces.xni.a_2 augs) {}

    public final void M(String target, String data, String encoding, org.apache.xerces.xni.a_2 augs) {}

    /**
     * The first psviAttsLen entries of attributes are taken to match the element's DOM attributes
     * index for index. Later entries are new and are added here.
     */
    public final void S(org.apache.xerces.xni.c_2 element, org.apache.xerces.xni.d_2 attributes, org.apache.xerces.xni.a_2 augs) {
        Element elem = (Element) nodeSource.getCurrentNode();
        NamedNodeMap tagAtts = elem.getAttributes();
        int psviAttsLen = tagAtts.getLength();

        if (domDocument != null) {
            // Typing the attributes already present needs an h_2 document.
            for (int i = 0; i < psviAttsLen; i++) {
                org.apache.xerces.dom.a_2 att = (org.apache.xerces.dom.a_2) tagAtts.item(i);
                org.apache.xerces.xs.a_2 psvi = (org.apache.xerces.xs.a_2)
                    attributes.f(i).c("ATTRIBUTE_PSVI");
                if (psvi != null && applySchemaType(att, psvi))
                    ((N_2) elem).setIdAttributeNode(att, true);
            }
        }

        int len = attributes.getLength();
        if (len > psviAttsLen) {
            if (domDocument == null) {
                // Without an h_2 document the attributes are added as plain DOM with no type info.
                for (int i = psviAttsLen; i < len; i++) {
                    attributes.h(i, attribute);
                    org.apache.xerces.xni.c_2 qname = attribute;
                    elem.setAttributeNS(qname.X, qname.A,
                                        attributes.getValue(i));
                }
            }
            else {
                for (int i = psviAttsLen; i < len; i++) {
                    attributes.h(i, attribute);

                    org.apache.xerces.dom.h_2 doc = domDocument;
                    org.apache.xerces.xni.c_2 qname = attribute;
                    // The attribute is created through the h_2 document so that a schema type can
                    // be attached to it.
                    org.apache.xerces.dom.a_2 att = (org.apache.xerces.dom.a_2)
                        doc.X0(qname.X,
                                                qname.A, qname.s);

                    att.setValue(attributes.getValue(i));
                    elem.setAttributeNodeNS(att);

                    // update info set
                    org.apache.xerces.xs.a_2 psvi = (org.apache.xerces.xs.a_2)
                        attributes.f(i).c("ATTRIBUTE_PSVI");
                    if (psvi != null && applySchemaType(att, psvi))
                        ((N_2) elem).setIdAttributeNode(att, true);
                    att.G0(false);
                }
            }
        }
    }

    public final void T(String name, String publicId, String systemId, org.apache.xerces.xni.a_2 augs) {}

    public final void Y(org.apache.xerces.xni.a_2 augs) {}

    public final void appendCdataSection(CDATASection cdata) {}

    public final void appendDocumentType(DocumentType doctype) {}

    public final void c(String data, String encoding, org.apache.xerces.xni.a_2 augs) {}

    public final void appendComment(Comment comment) {}

    public final void e(String name,
                              org.apache.xerces.xni.j_2 data,
                              org.apache.xerces.xni.a_2 augs) {}

    public final void f(org.apache.xerces.xni.j_2 text, org.apache.xerces.xni.a_2 augs) {}

    /**
     * Appends a text node to the current element unless text is being ignored. setResult must have
     * been given a non-null result first, or document is null and this throws.
     */
    public final void j(org.apache.xerces.xni.j_2 text, org.apache.xerces.xni.a_2 augs) {
        if (!ignoringText)
            ((Element)nodeSource.getCurrentNode()).appendChild(
                        document.createTextNode(text.toString())
                        );
    }

    public final void m0(org.apache.xerces.xni.a_2 augs) {}

    public final void n0(org.apache.xerces.xni.a_2 augs) {}

    /**
     * Handled exactly like j.
     */
    public final void o0(org.apache.xerces.xni.j_2 text, org.apache.xerces.xni.a_2 augs) {
        j(text, augs);
    }

    public final void q0(String target, org.apache.xerces.xni.i_2 data, String encoding, org.apache.xerces.xni.a_2 augs) {}

    public final void appendProcessingInstruction(ProcessingInstruction pi) {}

    public final void appendText(Text text) {}

    public final void w0(org.apache.xerces.xni.h_2 name, String baseSystemId, org.apache.xerces.xni.b_2 identifier, org.apache.xerces.xni.a_2 augs) {}

    /**
     * Takes the element type from the ELEMENT_PSVI augmentation, preferring g() over c(). Nothing
     * happens without augs or an h_2 document.
     */
    public final void x(org.apache.xerces.xni.c_2 element, org.apache.xerces.xni.a_2 augs) {
        Node node = nodeSource.getCurrentNode();
        if (augs != null && domDocument != null) {
            org.apache.xerces.xs.b_2 psviElement = (org.apache.xerces.xs.b_2) augs.c("ELEMENT_PSVI");
            if (psviElement != null) {
                if (deferred) {
                    ((Z_2) node).Z0(psviElement);
                }

                org.apache.xerces.xs.w_2 elementType = psviElement.g();
                if (elementType == null)
                    elementType = psviElement.c();
                ((O_2) node).Y0(elementType);
            }

        }
    }

    /**
     * Attributes are handled first, then the element's own type.
     */
    public final void x0(org.apache.xerces.xni.c_2 element, org.apache.xerces.xni.d_2 attributes, org.apache.xerces.xni.a_2 augs) {
        S(element,attributes,augs);
        x(element, augs);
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
            domDocument = document instanceof org.apache.xerces.dom.h_2
                ? (org.apache.xerces.dom.h_2) document : null;
            deferred = document instanceof Y_2;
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
