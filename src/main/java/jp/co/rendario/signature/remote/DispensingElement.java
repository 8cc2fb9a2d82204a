/*
 * Holds one dispensing document as an in-memory DOM with a fixed frame. The root Document carries
 * an ED.xsd schema location and contains DispensingManagement/Version and
 * Dispensing/DispensingDocument. Package-private setters fill the frame: setDispensingData puts
 * text into DispensingDocument, and setReferencePrescription copies a prescription's contents into
 * ReferencePrescription as the first child of Dispensing. getDispensingDigestValue hashes with
 * SHA-256 using the id "Dispensing". setDispensingSign appends the signed XML under DispensingSign
 * on the root, outside Dispensing. Output goes through XmlDocumentUtils as a string, a file or a
 * stream, and each failure is wrapped in RemoteSignatureException.
 */
package jp.co.rendario.signature.remote;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;
import org.apache.xml.security.parser.XMLParserException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 調剤文書
 */
class DispensingElement implements DispensingXml {

    /** Dispensing ID */
    private static final String DispensingId = "Dispensing";

    /** Document */
    private final Document doc;

    /** リモート認証ステータス */
    private SignStatus signStatus;

    /**
     * コンストラクタ
     * @throws RemoteSignatureException 
     */
    public DispensingElement() throws RemoteSignatureException {
        try {
            // The two parent() calls step back from Version to the root, so Dispensing becomes a
            // sibling of DispensingManagement and does not nest inside it.
            doc = XmlDocumentBuilder.newInstance("Document")
                    .setAttribute("id", "Document")
                    .setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsi", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI)
                    .setAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "xsi:noNamespaceSchemaLocation", "ED.xsd")
                    .appendChild("DispensingManagement")
                    .setAttribute("id", "DispensingManagement")
                    .appendChild("Version")
                    .setAttribute("Value", "EPD1.0")
                    .parent().parent()
                    .appendChild(DispensingId)
                    .setAttribute("id", DispensingId)
                    .appendChild("DispensingDocument")
                    .setAttribute("id", "DispensingDocument")
                    .build();

            // Marking the DOM standalone lets serialization declare standalone in the XML
            // declaration.
            doc.setXmlStandalone(true);
        } catch (ParserConfigurationException e) {
            throw new RemoteSignatureException("DispensingElement construct failed.", e);
        }
    }

    @Override
    public SignStatus getSignStatus() {
        // This stays null until a caller sets a status through setSignStatus.
        return signStatus;
    }

    void setSignStatus(final SignStatus signStatus) {
        this.signStatus = signStatus;
    }

    @Override
    public String toXml() throws RemoteSignatureException {
        try {
            return XmlDocumentUtils.toXml(doc);
        } catch (IOException | TransformerException e) {
            throw new RemoteSignatureException("toXml failed.", e);
        }
    }

    @Override
    public void writeTo(String path, boolean overWrite) throws RemoteSignatureException {
        try {
            XmlDocumentUtils.WriteTo(doc, path, overWrite);
        } catch (IOException | TransformerException e) {
            throw new RemoteSignatureException("writeTo(path, overWrite) failed.", e);
        }
    }

    @Override
    public void writeTo(final OutputStream stream) throws RemoteSignatureException {
        try {
            XmlDocumentUtils.WriteToWithoutBom(doc, stream);
        } catch (TransformerException e) {
            throw new RemoteSignatureException("writeTo(stream) failed.", e);
        }
    }

    /**
     * 調剤文書設定
     * @param dispensingData 調剤文書
     */
    void setDispensingData(final String dispensingData) {
        Element root = doc.getDocumentElement();
        // getElementsByTagName searches every descendant in document order; item(0) takes the
        // first one, which is the Dispensing element built in the constructor.
        Element branch = (Element) root.getElementsByTagName(DispensingId).item(0);
        Element leaf = (Element) branch.getElementsByTagName("DispensingDocument").item(0);
        // setTextContent replaces every child with one text node, so the data is stored as escaped
        // text, not as markup, and a second call overwrites the first.
        leaf.setTextContent(dispensingData);
    }

    /**
     * 参照する処方箋文書XMLを設定
     * @param prescriptionXml 参照する処方箋文書Xml
     * @throws RemoteSignatureException 
     */
    void setReferencePrescription(final String prescriptionXml) throws RemoteSignatureException {
        // A null or empty input leaves the document unchanged, including any reference set before.
        if (StringUtils.isNullOrEmpty(prescriptionXml)) {
            return;
        }
        Element root = doc.getDocumentElement();
        Element dispensing = (Element) root.getElementsByTagName(DispensingId).item(0);
        // The previous ReferencePrescription is removed first, so repeated calls replace it and do
        // not stack copies.
        XmlDocumentUtils.removeChildren(dispensing, "ReferencePrescription");

        final String TargetChild = "Prescription";

        Element prescription;
        try {
            // getElementsByTagName on the parsed root returns descendants only, so a document
            // whose root is itself Prescription gives null and is rejected below.
            prescription = (Element) XmlDocumentUtils.toDocument(prescriptionXml)
                    .getDocumentElement()
                    .getElementsByTagName(TargetChild)
                    .item(0);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new RemoteSignatureException("setReferencePrescription failed.", e);
        }
        // Prescription要素 なし
        if (prescription == null) {
            // A document without Prescription is reported as RemoteSignatureException, with an
            // IllegalArgumentException as its cause.
            throw new RemoteSignatureException("setReferencePrescription failed.", new IllegalArgumentException("prescriptionXml is not prescription data."));
        }

        // Prescription要素 あり
        Element referenceElement = doc.createElement("ReferencePrescription");

        // Only the children of Prescription are copied, including whitespace text nodes; the
        // Prescription element itself becomes ReferencePrescription.
        NodeList prescriptionChildren = prescription.getChildNodes();
        for (int i = 0; i < prescriptionChildren.getLength(); i++) {
            Node child = prescriptionChildren.item(i);
            // Nodes from another Document cannot be appended directly, so each child is
            // deep-copied into this document with importNode.
            Node copied = doc.importNode(child, true);
            referenceElement.appendChild(copied);
        }

        // Inserting before the first child puts the reference ahead of DispensingDocument; if
        // Dispensing had no children, insertBefore with null simply appends it.
        dispensing.insertBefore(referenceElement, dispensing.getFirstChild());
    }

    /**
     * 電子署名付き調剤文書XMLを設定
     * @param signedXml 電子署名付き調剤文書XML
     * @throws RemoteSignatureException 
     */
    void setDispensingSign(final String signedXml) throws RemoteSignatureException {
        Element root = doc.getDocumentElement();
        // Any earlier DispensingSign is removed, so signing again replaces the signature and
        // leaves only one.
        XmlDocumentUtils.removeChildren(root, "DispensingSign");

        Element signed;
        try {
            signed = XmlDocumentUtils.toDocument(signedXml).getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new RemoteSignatureException("setDispensingSign failed.", e);
        }
        // The whole root element of the signed XML is imported, unlike the prescription, where
        // only the children are copied.
        Node copied = doc.importNode(signed, true);

        Element dispensingSign = doc.createElement("DispensingSign");
        dispensingSign.appendChild(copied);

        // The signature goes on the root after Dispensing, not inside the element whose id is
        // passed to the digest.
        root.appendChild(dispensingSign);
    }

    /**
     * ダイジェスト値取得
     * @return ダイジェスト値
     * @throws RemoteSignatureException 
     */
    String getDispensingDigestValue() throws RemoteSignatureException {
        try {
            // The digest is computed from the current DOM on each call, so any content set later
            // is not included in a value taken earlier.
            return new RSReference().getDigestValueAsBase64(doc, DispensingId, RSReference.HASH_ALGORITHM_SHA256);
        } catch (XMLParserException | XPathExpressionException | InvalidCanonicalizerException | CanonicalizationException | NoSuchAlgorithmException | IOException | TransformerException e) {
            throw new RemoteSignatureException("getDispensingDigestValue() failed.", e);
        }
    }
}
