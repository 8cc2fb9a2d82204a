package jp.co.rendario.signature.remote;

import java.io.OutputStream;

/**
 * Read-only view for callers. The mutating methods stay package-private in the implementation.
 */
public interface DispensingXml {

    /**
     * リモート認証ステータスを取得
     */
    SignStatus getSignStatus();

    /**
     * Xmlで出力
     * @return Xml
     * @throws RemoteSignatureException 
     */
    String toXml() throws RemoteSignatureException;

    /**
     * ファイルへ出力
     * @param path ファイルパス
     * @param overWrite 上書き
     * @throws RemoteSignatureException 
     */
    void writeTo(final String path, boolean overWrite) throws RemoteSignatureException;

    /**
     * ストリームへ出力
     * @param stream Stream
     * @throws RemoteSignatureException 
     */
    void writeTo(final OutputStream stream) throws RemoteSignatureException;

}
