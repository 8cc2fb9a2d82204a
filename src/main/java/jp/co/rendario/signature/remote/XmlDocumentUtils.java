package jp.co.rendario.signature.remote;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.experimental.UtilityClass;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

@UtilityClass
class XmlDocumentUtils {

    /** UTF-8 BOM */
    private static final byte[] BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

    /**
     * 文書をXML文字列に変換する
     * @param doc 文書
     * @return XML文字列
     * @throws IOException
     * @throws TransformerException
     */
    public static String toXml(Document doc) throws IOException, TransformerException {
        try (StringWriter writer = new StringWriter()) {
            transform(doc, new StreamResult(writer));
            return writer.toString();
        }
    }

    /**
     * 文書をBOM付きUTF-8でファイルへ出力する
     * @param doc 文書
     * @param path ファイルパス
     * @param overWrite true：既存ファイルを上書き、false：既存ファイルがあれば失敗
     * @throws IOException
     * @throws TransformerException
     */
    public static void WriteTo(Document doc, String path, boolean overWrite) throws IOException, TransformerException {
        // CREATE_NEW fails with FileAlreadyExistsException and leaves an existing file untouched.
        StandardOpenOption open = overWrite ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.CREATE_NEW;
        try (OutputStream stream = Files.newOutputStream(Paths.get(path), StandardOpenOption.CREATE, StandardOpenOption.WRITE, open)) {
            stream.write(BOM);
            WriteToWithoutBom(doc, stream);
        }
    }

    /**
     * 文書をBOMなしUTF-8でストリームへ出力する
     * @param doc 文書
     * @param stream 出力先
     * @throws TransformerException
     */
    public static void WriteToWithoutBom(Document doc, OutputStream stream) throws TransformerException {
        transform(doc, new StreamResult(stream));
    }

    /**
     * 指定名の子要素をすべて削除する
     * @param parent 親要素
     * @param name 要素名
     */
    public static void removeChildren(Element parent, String name) {
        // Walks backwards, so removing a node does not shift the ones still to be visited.
        for (Node child = parent.getLastChild(); child != null;) {
            Node previous = child.getPreviousSibling();
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                parent.removeChild(child);
            }
            child = previous;
        }
    }

    /**
     * XML文字列を文書に変換する（名前空間対応）
     * @param xml XML文字列
     * @return 文書
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public static Document toDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Parsed from UTF-8 bytes, so a leading BOM (as WriteTo writes it) is taken as a BOM.
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static void transform(Document doc, Result result) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(doc), result);
    }
}
