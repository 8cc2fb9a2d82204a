package jp.co.rendario.signature.remote;

import java.io.OutputStream;

//@formatter:off
/**
 * 電子処方箋XMLに関する操作を定義する。
 */
//@formatter:on
public interface PrescriptionXml {
    /**
     * 電子署名のステータスを取得する。
     * @return 電子署名のステータス
     */
    SignStatus getSignStatus();

    /**
     * XMLをStringにして出力する。
     * @return XML文字列
     * @throws RemoteSignatureException 出力失敗
     */
    String toXml() throws RemoteSignatureException;

    /**
     * 指定されたパスに文書を保存する。
     * @param path 保存先Path
     * @param overWrite 上書きの有無
     * @throws RemoteSignatureException 保存失敗
     */
    void writeTo(String path, boolean overWrite) throws RemoteSignatureException;

    /**
     * 指定されたストリームに文書を保存する。
     * @param stream 出力先ストリーム
     * @throws RemoteSignatureException 保存失敗
     */
    void writeTo(OutputStream stream) throws RemoteSignatureException;
}
