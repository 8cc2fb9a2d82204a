/*
 * Computes the digest of one element of a DOM document, selected by its id attribute, and encodes
 * it as Base64. The element is found by XPath and deep-cloned. The clone is given the xsi
 * namespace values declared on its ancestors, serialized with Saxon without an XML declaration,
 * canonicalized with inclusive C14N without comments, and hashed over its UTF-8 bytes. The
 * instance holds no state, so a fresh one per call works the same as a shared one.
 */
package jp.co.rendario.signature.remote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;
import org.apache.xml.security.parser.XMLParserException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class RSReference {
    public static final String HASH_ALGORITHM_SHA256 = "SHA-256";

    public String getDigestValueAsBase64(Document document, String referenceId, String hashAlgorithm) throws RemoteSignatureException, XMLParserException, XPathExpressionException, InvalidCanonicalizerException, CanonicalizationException, NoSuchAlgorithmException, IOException, TransformerException {
        byte[] hash = getDigestValue(document, referenceId, hashAlgorithm);
        return Base64.getEncoder().encodeToString(hash);
    }

    public byte[] getDigestValue(Document document, String referenceId, String hashAlgorithm) throws RemoteSignatureException, XPathExpressionException, XMLParserException, InvalidCanonicalizerException, CanonicalizationException, NoSuchAlgorithmException, IOException, TransformerException {
        Element reference = getReferenceElement(document, referenceId);
        // Cloning detaches the element from its ancestors, so a namespace declared only on an
        // ancestor would vanish from the serialized text; the next call copies such namespaces
        // back onto the clone.
        Element digestReference = (Element) reference.cloneNode(true);
        setParentNamespaces(reference, digestReference);

        return getDigestValue(digestReference, hashAlgorithm);
    }

    private Element getReferenceElement(Document document, String referenceId) throws XPathExpressionException, RemoteSignatureException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        // Matches an attribute named exactly id on any element anywhere in the document.
        XPathExpression expr = xpath.compile(String.format("//*[@id='%s']", referenceId));
        NodeList nodes = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
        if (nodes.getLength() == 0) {
            throw new RemoteSignatureException(String.format("Can't find node with id:%s", referenceId));
        }

        // With duplicate ids, the first element in document order wins.
        return (Element) nodes.item(0);
    }

    private void setParentNamespaces(Element reference, Element digestReference) {
        HashSet<String> nsList = getParentNamespaces(reference);
        if (nsList.size() == 0) {
            return;
        }

        for (String ns : nsList) {
            // Every collected value goes into the same xmlns:xsi attribute, so the clone carries
            // one such declaration. For the prescription skeleton, the root's xsi namespace URI is
            // the single value copied.
            digestReference.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsi", ns);
        }
    }

    private byte[] getDigestValue(Node document, String hashAlgorithm) throws TransformerException, InvalidCanonicalizerException, NoSuchAlgorithmException, XMLParserException, CanonicalizationException, IOException {
        // Saxon's factory is instantiated explicitly, so serialization does not depend on which
        // TransformerFactory the JDK would pick.
        TransformerFactory tf = new net.sf.saxon.TransformerFactoryImpl();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

        String documentAsString;
        try (StringWriter sw = new StringWriter();) {
            transformer.transform(new DOMSource(document), new StreamResult(sw));
            documentAsString = sw.toString();
        }

        // Santuario must be initialized before Canonicalizer.getInstance so that the algorithm
        // registry is populated.
        org.apache.xml.security.Init.init();
        Canonicalizer canonicalizer;
        String canonXmlString;

        // Canonical form makes the hash independent of attribute order, quoting and whitespace
        // inside tags in the serialized text.
        canonicalizer = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
        try (ByteArrayOutputStream os = new ByteArrayOutputStream();) {
            canonicalizer.canonicalize(documentAsString.getBytes(StandardCharsets.UTF_8), os, false);
            canonXmlString = os.toString(StandardCharsets.UTF_8);
        }

        MessageDigest digest = MessageDigest.getInstance(hashAlgorithm);
        // The canonical output is already UTF-8, so decoding it to a String and re-encoding it
        // gives the same bytes that get hashed.
        return digest.digest(canonXmlString.getBytes(StandardCharsets.UTF_8));
    }

    private HashSet<String> getParentNamespaces(Node node) {
        HashSet<String> set = new HashSet<String>();
        // The walk goes up to and includes the Document node, whose getAttributes returns null.
        for (Node current = node.getParentNode(); current != null; current = current.getParentNode()) {
            String ns = getNamespace(current);
            if (ns != null) {
                set.add(ns);
            }
        }
        return set;
    }

    private String getNamespace(Node node) {
        HashMap<String, String> attributes = getAllAttributes(node);
        String prefix = getNamespacePrefix(node.getNodeName());

        // prefixがnullの場合はxmlns:xsiの値を返す
        if (prefix == null) {
            // For an unprefixed node such as Document, this reads its xmlns:xsi value; for
            // ds:Signature, it reads xmlns:ds instead.
            return attributes.get("xmlns:xsi");
        } else {
            return attributes.get("xmlns:" + prefix);
        }
    }

    private HashMap<String, String> getAllAttributes(Node node) {
        HashMap<String, String> attributes = new HashMap<String, String>();
        NamedNodeMap attrs = node.getAttributes();
        // Non-element nodes such as the Document have no attribute map, and an empty map makes
        // getNamespace return null for them.
        if (attrs == null) {
            return attributes;
        }
        for (int i = 0; i < attrs.getLength(); i++) {
            Node attr = attrs.item(i);
            attributes.put(attr.getNodeName(), attr.getNodeValue());
        }
        return attributes;
    }

    private String getNamespacePrefix(String value) {
        if (value == null) {
            return null;
        }
        int index = value.indexOf(":");
        // "ds:Signature" gives "ds"; "Prescription" (index -1) and ":x" (index 0) give null.
        return index <= 0 ? null : value.substring(0, index);
    }
}
