package jp.co.rendario.signature.remote;

import java.net.URI;
import java.security.KeyStore;

/**
 * 電子署名用の設定を保持するクラス。
 */
public class RemoteSignatureConfiguration {

    public URI getUri() {
        return uri;
    }
    public ProxyConfiguration getProxyConfiguration() {
        return proxyConfiguration;
    }
    public KeyStore getTrustKeyStore() {
        return trustKeyStore;
    }
    public KeyStore getClientKeyStore() {
        return clientKeyStore;
    }
    public String getKeyAlias() {
        return keyAlias;
    }
    public String getClientKeyPassword() {
        return clientKeyPassword;
    }

    /**
     * Values are kept as given, with no null checks. The KeyStore objects are shared references,
     * so later changes to them are visible here.
     */
    private final URI uri;
    private final ProxyConfiguration proxyConfiguration;
    private final KeyStore trustKeyStore;
    private final KeyStore clientKeyStore;
    private final String keyAlias;
    private final String clientKeyPassword;

    /**
     * インスタンスを作成する。
     * @param uri              サーバに接続するURI
     * @param proxyConfig      プロキシ設定
     * @param trustKeyStore    サーバ証明書を検証するKeyStore
     * @param clientKeyStore   クライアント証明書を読み込むKeyStore
     * @param keyAlias         クライアント証明書 Alias
     * @param clientKeyPassword クライアント証明書Password
     */
    public RemoteSignatureConfiguration(URI uri, ProxyConfiguration proxyConfig, KeyStore trustKeyStore, KeyStore clientKeyStore, String keyAlias, String clientKeyPassword) {
        this.uri = uri;
        this.proxyConfiguration = proxyConfig;
        this.trustKeyStore = trustKeyStore;
        this.clientKeyStore = clientKeyStore;
        this.keyAlias = keyAlias;
        this.clientKeyPassword = clientKeyPassword;
    }

    /**
     * インスタンスを作成する。
     * @param uri              サーバに接続するURI
     * @param trustKeyStore    サーバ証明書を検証するKeyStore
     * @param clientKeyStore   クライアント証明書を読み込むKeyStore（PKCS12形式もサポート）
     * @param keyAlias         クライアント証明書のAlias
     * @param clientKeyPassword クライアント証明書のPassword
     */
    public RemoteSignatureConfiguration(URI uri, KeyStore trustKeyStore, KeyStore clientKeyStore, String keyAlias, String clientKeyPassword) {
        // Without a proxy argument, the proxy configuration is null.
        this(uri, null, trustKeyStore, clientKeyStore, keyAlias, clientKeyPassword);
    }

    /**
     * インスタンスを作成する。
     * <p>PKCS12形式もサポート</p>
     * <p>クライアント証明書のAliasが設定されていないKeyStoreの場合に利用</p>
     * @param uri              サーバに接続するURI
     * @param trustKeyStore    サーバ証明書を検証するKeyStore
     * @param clientKeyStore   クライアント証明書を読み込むKeyStore
     * @param clientKeyPassword クライアント証明書のPassword
     */
    public RemoteSignatureConfiguration(URI uri, KeyStore trustKeyStore, KeyStore clientKeyStore, String clientKeyPassword) {
        // With no alias given, keyAlias is null. This constructor also leaves the proxy null.
        this(uri, trustKeyStore, clientKeyStore, null, clientKeyPassword);
    }

    /**
     * インスタンスを作成する。
     * <p>PKCS12形式もサポート</p>
     * <p>クライアント証明書のAliasが設定されていないKeyStoreの場合に利用</p>
     * @param uri              サーバに接続するURI
     * @param proxyConfig      プロキシ設定
     * @param trustKeyStore    サーバ証明書を検証するKeyStore
     * @param clientKeyStore   クライアント証明書を読み込むKeyStore
     * @param clientKeyPassword クライアント証明書のPassword
     */
    public RemoteSignatureConfiguration(URI uri, ProxyConfiguration proxyConfig, KeyStore trustKeyStore, KeyStore clientKeyStore, String clientKeyPassword) {
        // This also leaves keyAlias null, but keeps the proxy given.
        this(uri, proxyConfig, trustKeyStore, clientKeyStore, null, clientKeyPassword);
    }
}
