/*
 * Holds HTTP client settings. Lombok generates the getters and the builder. The methods derive
 * from the fields whether to use TLS, a proxy, proxy credentials or a trust store.
 */
package jp.co.rendario.signature.remote;

import java.net.URL;
import java.security.KeyStore;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
class HttpClientConfiguration {

    private final URL url;
    private final String proxyHost;
    private final int proxyPort;
    private final String proxyUser;
    private final String proxyPassword;
    private final String sslProtocol;
    private final KeyStore trustStore;
    private final KeyStore keyStore;
    private final String keyAlias;
    private final String keyPassword;

    public char[] getKeyPasswordAsCharArray() {
        // A null password stays null instead of throwing.
        return (keyPassword == null) ? null : keyPassword.toCharArray();
    }

    public boolean requiresHttps() {
        // The scheme is lower-cased first, so "HTTPS" counts as https and "http" does not.
        return url.getProtocol().toLowerCase().startsWith("https");
    }

    public boolean requiresProxy() {
        return !StringUtils.isNullOrEmpty(proxyHost);
    }

    public boolean requiresProxyAuth() {
        // Proxy authentication depends on the password alone; a user name without a password gives
        // no credentials.
        return !StringUtils.isNullOrEmpty(proxyPassword);
    }

    public boolean hasTrustStore() {
        return (trustStore != null);
    }

}
