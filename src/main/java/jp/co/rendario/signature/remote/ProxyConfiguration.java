package jp.co.rendario.signature.remote;

/**
 * プロキシ接続用の設定を保持するクラス。
 */
public class ProxyConfiguration {

    public String getProxyHost() {
        return proxyHost;
    }
    public int getProxyPort() {
        return proxyPort;
    }
    public String getProxyUser() {
        return proxyUser;
    }
    public String getProxyPassword() {
        return proxyPassword;
    }

    /**
     * Proxy authentication is used only when a password is given (see HttpClientConfiguration).
     */
    private final String proxyHost;
    private final int proxyPort;
    private final String proxyUser;
    private final String proxyPassword;

    /**
     * インスタンスを作成する。
     * @param proxyHost     プロキシのホスト名
     * @param proxyPort     プロキシのポート番号
     * @param proxyUser     プロキシ認証のユーザ
     * @param proxyPassword プロキシ認証のパスワード
     */
    public ProxyConfiguration(String proxyHost, int proxyPort, String proxyUser, String proxyPassword) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
    }

    /**
     * インスタンスを作成する。
     * <p>プロキシ認証を行わない場合に利用</p>
     * @param proxyHost プロキシのホスト名
     * @param proxyPort プロキシのポート番号
     */
    public ProxyConfiguration(String proxyHost, int proxyPort) {
        this(proxyHost, proxyPort, null, null);
    }
}
