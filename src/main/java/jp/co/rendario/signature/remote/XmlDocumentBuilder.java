package jp.co.rendario.signature.remote;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML文書を要素の追加順に組み立てるビルダー。
 */
class XmlDocumentBuilder {

    /** 作成中の文書 */
    private final Document doc;

    /** 操作対象の要素 */
    private Element current;

    private XmlDocumentBuilder(final Document doc) {
        this.doc = doc;
        this.current = doc.getDocumentElement();
    }

    /**
     * 指定のルート要素をもつ文書の作成を開始する。
     * @param rootName ルート要素名
     * @return インスタンス
     * @throws ParserConfigurationException
     */
    static XmlDocumentBuilder newInstance(final String rootName) throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElement(rootName));
        return new XmlDocumentBuilder(doc);
    }

    /**
     * 子要素を追加し、操作対象をその子要素に移す。
     * @param name 要素名
     * @return インスタンス
     */
    XmlDocumentBuilder appendChild(final String name) {
        current = (Element) current.appendChild(doc.createElement(name));
        return this;
    }

    /**
     * 操作対象の要素に属性を設定する。
     * @param name 属性名
     * @param value 値
     * @return インスタンス
     */
    XmlDocumentBuilder setAttribute(final String name, final String value) {
        current.setAttribute(name, value);
        return this;
    }

    /**
     * 操作対象の要素に名前空間付きの属性を設定する。
     * @param namespace 名前空間URI
     * @param qualifiedName 修飾名
     * @param value 値
     * @return インスタンス
     */
    XmlDocumentBuilder setAttributeNS(final String namespace, final String qualifiedName, final String value) {
        current.setAttributeNS(namespace, qualifiedName, value);
        return this;
    }

    /**
     * 操作対象を親要素に移す。
     * @return インスタンス
     */
    XmlDocumentBuilder parent() {
        // Called on the root this would reach the Document node; the callers never do that.
        current = (Element) current.getParentNode();
        return this;
    }

    /**
     * 作成した文書を返す。
     * @return 文書
     */
    Document build() {
        return doc;
    }
}
