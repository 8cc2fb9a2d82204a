/*
 * Turns an HttpClientConfiguration into an Apache CloseableHttpClient. build starts from
 * HttpClients.custom() and first applies TLS settings, but only when the URL scheme starts with
 * https. It then adds a proxy, but only when a proxy host is set, and adds proxy credentials only
 * when a proxy password is set. The class has only static members and a private constructor, and
 * it names Apache's builder by its full name because the two share a simple name.
 */
package jp.co.rendario.signature.remote;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;

class HttpClientBuilder {

    /**
     * CloseableHttpClient生成
     * @param config 設定値
     * @return CloseableHttpClient
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public static CloseableHttpClient build(final HttpClientConfiguration config) throws IOException, GeneralSecurityException {
        org.apache.http.impl.client.HttpClientBuilder httpClientBuilder = HttpClients.custom();

        // setSSLContext
        setSSLContext(httpClientBuilder, config);

        // setProxy
        setProxy(httpClientBuilder, config);

        return httpClientBuilder.build();
    }

    /**
     * Https用 SSLContext 設定
     * @param config 設定値
     * @throws UnrecoverableKeyException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws KeyManagementException
     */
    private static void setSSLContext(final org.apache.http.impl.client.HttpClientBuilder httpClientBuilder, final HttpClientConfiguration config) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // Plain http URLs skip TLS setup entirely, so key store, alias and trust store are
        // ignored.
        if (!config.requiresHttps()) {
            return;
        }
        SSLContextBuilder sslContextBuilder = SSLContexts.custom();

        if (StringUtils.isNullOrEmpty(config.getKeyAlias())) {
            // With no alias, the key material strategy of SSLContextBuilder chooses the client key
            // from the store.
            sslContextBuilder = sslContextBuilder.loadKeyMaterial(config.getKeyStore(), config.getKeyPasswordAsCharArray());
        } else {
            // With an alias, the strategy ignores the aliases on offer and always returns the
            // configured one.
            sslContextBuilder = sslContextBuilder.loadKeyMaterial(config.getKeyStore(), config.getKeyPasswordAsCharArray(), (aliases, socket) -> config.getKeyAlias()
            );
        }

        // Without a trust store, no trust material is loaded, and the built context falls back to
        // the JVM's default trust managers.
        if (config.hasTrustStore()) {
            // A null TrustStrategy keeps standard certificate checking against the given store.
            sslContextBuilder = sslContextBuilder.loadTrustMaterial(config.getTrustStore(), null);
        }

        SSLContext sslContext = sslContextBuilder.build();

        httpClientBuilder.setSSLContext(sslContext);
    }

    /**
     * プロキシ設定
     * @param config 設定値
     */
    private static void setProxy(final org.apache.http.impl.client.HttpClientBuilder httpClientBuilder, final HttpClientConfiguration config) {
        if (!config.requiresProxy()) {
            return;
        }

        // The proxy host and port are also used below for the credential scope.
        HttpHost proxy = new HttpHost(config.getProxyHost(), config.getProxyPort());
        httpClientBuilder.setProxy(proxy);

        // Proxy credentials are added only when a password is set, and are scoped to the proxy
        // host and port alone.
        if (config.requiresProxyAuth()) {
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(
                    new AuthScope(config.getProxyHost(), config.getProxyPort()),
                    new UsernamePasswordCredentials(config.getProxyUser(), config.getProxyPassword())
            );
            httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        }
    }

    private HttpClientBuilder() {}
}
