/*
 * Holds one FHIR document as an in-memory DOM whose root Document contains a single FHIRDocument
 * element with the matching id. setDocumentData puts the payload there as text.
 * getDocumentDigestValue hashes with SHA-256 using the id "FHIRDocument". setDocumentSign appends
 * the signed XML under FHIRDocumentSign on the root. Output and error wrapping follow the same
 * pattern as the dispensing document, but the root here carries no schema attributes.
 */
package jp.co.rendario.signature.remote;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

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
 * FHIR文書
 */
class DocumentElement implements DocumentXml {

    /** FHIRDocument ID */
    private static final String FHIRDocumentId = "FHIRDocument";

    /** FHIRDocumentSign ID */
    private static final String FHIRDocumentSign = "FHIRDocumentSign";

    /** Document */
    private final Document doc;

    /** リモート認証ステータス */
    private SignStatus signStatus;

    /**
     * コンストラクタ
     * @throws RemoteSignatureException 
     */
    public DocumentElement() throws RemoteSignatureException {
        try {
            doc = XmlDocumentBuilder.newInstance("Document")
                    .appendChild(FHIRDocumentId)
                    .setAttribute("id", FHIRDocumentId)
                    .build();

            // Marking the DOM standalone lets serialization declare standalone in the XML
            // declaration.
            doc.setXmlStandalone(true);
        } catch (ParserConfigurationException e) {
            throw new RemoteSignatureException("DocumentElement construct failed.", e);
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
     * 文書データ設定
     * @param documentData 文書データ
     */
    void setDocumentData(final String documentData) {
        Element root = doc.getDocumentElement();
        // item(0) is the FHIRDocument element made in the constructor, the first match in document
        // order.
        Element leaf = (Element) root.getElementsByTagName(FHIRDocumentId).item(0);
        // setTextContent replaces existing content with one escaped text node, so a second call
        // overwrites the first.
        leaf.setTextContent(documentData);
    }

    /**
     * ダイジェスト値取得
     * @return ダイジェスト値
     * @throws RemoteSignatureException 
     */
    String getDocumentDigestValue() throws RemoteSignatureException {
        try {
            // The digest is computed from the current DOM on each call, so data set after this
            // call is not included.
            return new RSReference().getDigestValueAsBase64(doc, FHIRDocumentId, RSReference.HASH_ALGORITHM_SHA256);
        } catch (XMLParserException | XPathExpressionException | InvalidCanonicalizerException | CanonicalizationException | NoSuchAlgorithmException | IOException | TransformerException  e) {
            throw new RemoteSignatureException("getDocumentDigestValue() failed.", e);
        }
    }

    /**
     * 電子署名付き文書XMLを設定
     * @param signedXml 電子署名付き文書XML
     * @throws RemoteSignatureException 
     */
    void setDocumentSign(final String signedXml) throws RemoteSignatureException {
        Element root = doc.getDocumentElement();
        // The old signature wrapper is removed first, so only the latest signature remains.
        XmlDocumentUtils.removeChildren(root, FHIRDocumentSign);

        Element signedXmlElement;
        try {
            signedXmlElement = XmlDocumentUtils.toDocument(signedXml).getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new RemoteSignatureException("setDocumentSign failed.", e);
        }
        // The parsed root belongs to another Document, so it is deep-copied with importNode before
        // it is appended.
        Node copied = doc.importNode(signedXmlElement, true);

        Element signedElement = doc.createElement(FHIRDocumentSign);
        signedElement.appendChild(copied);

        // The signature is appended to the root after FHIRDocument, outside the element whose id
        // is passed to the digest.
        root.appendChild(signedElement);
    }
}
