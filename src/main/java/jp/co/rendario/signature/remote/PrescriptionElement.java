/*
 * Holds an electronic prescription as a DOM tree. The constructor builds a fixed skeleton: a
 * Document root declaring the xsi namespace, holding Prescription, which holds
 * PrescriptionManagement with Version EPS1.0 and an empty PrescriptionDocument. Callers in the
 * package fill PrescriptionDocument with text, take the SHA-256 digest of that element through
 * RSReference, and attach signed XML as a PrescriptionSign child of Prescription. Data must be set
 * before the digest is taken, or the digest covers the empty element. toXml and writeTo serialize
 * the same shared tree.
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
import org.xml.sax.SAXException;

/**
 * 電子処方箋XMLの作成を支援するクラス（内部クラス）。
 * 本クラスはpackage-privateクラスとし、{@link PrescriptionXml}を実装する。
 * package-privateであるため、{@code PrescriptionElement}は利用者から隠蔽される。
 */
class PrescriptionElement implements PrescriptionXml {
    private static final String PrescriptionDocumentId = "PrescriptionDocument";

    private final Document doc;

    private SignStatus signStatus;

    /**
     * 文書の初期値を生成する。
     * @throws RemoteSignatureException インスタンス作成エラー
     */
    public PrescriptionElement() throws RemoteSignatureException {
        try {
            // The two parent() calls climb from Version back to Prescription, so
            // PrescriptionDocument becomes a sibling of PrescriptionManagement; its id attribute
            // is what RSReference later finds by XPath.
            doc = XmlDocumentBuilder.newInstance("Document")
                    .setAttribute("id", "Document")
                    .setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsi", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI)
                    .setAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "xsi:noNamespaceSchemaLocation", "EP.xsd")
                    .appendChild("Prescription")
                    .appendChild("PrescriptionManagement")
                    .setAttribute("id", "PrescriptionManagement")
                    .appendChild("Version")
                    .setAttribute("Value", "EPS1.0")
                    .parent()
                    .parent()
                    .appendChild(PrescriptionDocumentId)
                    .setAttribute("id", PrescriptionDocumentId)
                    .build();
            // Marks the document standalone, which serializers emit as standalone="yes" in the XML
            // declaration.
            doc.setXmlStandalone(true);
        } catch (ParserConfigurationException e) {
            throw new RemoteSignatureException("PrescriptionElement construct failed.", e);
        }
    }

    public SignStatus getSignStatus() {
        return signStatus;
    }

    void setSignStatus(SignStatus signStatus) {
        this.signStatus = signStatus;
    }

    public String toXml() throws RemoteSignatureException {
        try {
            return XmlDocumentUtils.toXml(doc);
        } catch (IOException | TransformerException e) {
            throw new RemoteSignatureException("toXml failed.", e);
        }
    }

    public void writeTo(String path, boolean overWrite) throws RemoteSignatureException {
        try {
            XmlDocumentUtils.WriteTo(doc, path, overWrite);
        } catch (IOException | TransformerException e) {
            throw new RemoteSignatureException("writeTo(path, overWrite) failed.", e);
        }
    }

    public void writeTo(OutputStream stream) throws RemoteSignatureException {
        try {
            XmlDocumentUtils.WriteToWithoutBom(doc, stream);
        } catch (TransformerException e) {
            throw new RemoteSignatureException("writeTo(stream) failed.", e);
        }
    }

    void setPrescriptionData(String prescriptionData) {
        Element root = doc.getDocumentElement();
        // item(0) takes the first match among descendants; the constructor's skeleton guarantees
        // that both elements exist.
        Element branch = (Element) root.getElementsByTagName("Prescription").item(0);
        Element leaf = (Element) branch.getElementsByTagName(PrescriptionDocumentId).item(0);
        // setTextContent replaces all children with one text node, so a second call overwrites the
        // earlier data.
        leaf.setTextContent(prescriptionData);
    }

    String getPrescriptionDocumentDigestValue() throws RemoteSignatureException {
        try {
            // The digest covers only the element whose id is PrescriptionDocument, after
            // RSReference canonicalizes it, and is returned as Base64 text.
            return new RSReference().getDigestValueAsBase64(doc, PrescriptionDocumentId, RSReference.HASH_ALGORITHM_SHA256);
        } catch (XMLParserException | XPathExpressionException | InvalidCanonicalizerException | CanonicalizationException | NoSuchAlgorithmException | IOException | TransformerException e) {
            throw new RemoteSignatureException("getPrescriptionDocumentDigestValue() failed.", e);
        }
    }

    void setPrescriptionSign(String signedXml) throws RemoteSignatureException {
        Element root = doc.getDocumentElement();
        Element prescription = (Element) root.getElementsByTagName("Prescription").item(0);
        // Earlier PrescriptionSign children are cleared first, so that repeated calls do not stack
        // signature blocks.
        XmlDocumentUtils.removeChildren(prescription, "PrescriptionSign");

        Element signedXmlElement;
        try {
            signedXmlElement = XmlDocumentUtils.toDocument(signedXml).getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new RemoteSignatureException("setPrescriptionSign failed.", e);
        }

        // The parsed element belongs to a different Document, and DOM refuses to append a foreign
        // node, so it is deep-copied into doc first.
        Node copied = doc.importNode(signedXmlElement, true);
        Element signedElement = doc.createElement("PrescriptionSign");
        signedElement.appendChild(copied);
        // The signature block is appended last under Prescription, after PrescriptionDocument.
        prescription.appendChild(signedElement);
    }
}
