/*
 * Connects to a remote signing service and pulls fields out of comma-separated prescription text,
 * for subclasses to use. The constructor keeps the connection configuration and either uses a
 * supplied WebApiRequest or builds one with createWebApiRequest. That method passes the URI, key
 * stores, key alias, password and optional proxy settings to HttpClientConfiguration, then to
 * HttpClientBuilder. findPrescriptionRecord finds a line by its first field, and
 * getInstitutionCode joins chosen fields of that line with "-". close releases the request object.
 */
package jp.co.rendario.signature.remote;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * 共通クラス
 */
abstract class AbstractSignatureFacade implements Closeable {

    /** 接続設定 */
    protected final RemoteSignatureConfiguration configuration;

    /** HTTPリクエスト */
    protected final WebApiRequest client;

    /**
     * コンストラクタ
     * @param configuration リモート認証接続情報
     * @throws RemoteSignatureException 
     */
    protected AbstractSignatureFacade(final RemoteSignatureConfiguration configuration) throws RemoteSignatureException {
        this(null, configuration);
    }

    /**
     * コンストラクタ
     * @param client HTTPリクエスト（nullの場合は生成）
     * @param configuration リモート認証接続情報
     * @throws RemoteSignatureException 
     */
    protected AbstractSignatureFacade(final WebApiRequest client, final RemoteSignatureConfiguration configuration) throws RemoteSignatureException {
        // This must be assigned before the request is created, because createWebApiRequest reads
        // configuration; swapping the two steps would make it read null.
        this.configuration = configuration;
        try {
            this.client = (client == null) ? createWebApiRequest() : client;
        } catch (URISyntaxException | IOException | GeneralSecurityException e) {
            // Checked URI, I/O and security failures are wrapped so that callers handle only
            // RemoteSignatureException.
            throw new RemoteSignatureException("constructor failed.", e);
        }
    }

    /**
     * 処方箋データ取得
     * @param textAll 処方箋テキストデータ
     * @param rowHeader ヘッダ行文字列
     * @return 先頭項目がヘッダ行文字列と一致した行データ（見つからない場合はnull）
     * @throws IOException
     */
    protected String[] findPrescriptionRecord(final String textAll, final String rowHeader) throws IOException {
        // An empty header is rejected here too, and it is reported as a NullPointerException, not
        // only a null one.
        if (StringUtils.isNullOrEmpty(rowHeader)) {
            throw new NullPointerException("rowHeader is null or empty.");
        }

        try (BufferedReader reader = new BufferedReader(new StringReader(textAll))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // split drops trailing empty fields, so "RH,a,," becomes ["RH","a"], and a line of
                // only commas becomes an empty array.
                String[] elements = line.split(",");
                // The length check covers lines made only of commas, which split into zero
                // elements.
                if ((elements.length > 0) && rowHeader.equals(elements[0])) {
                    // Only the first matching line is returned; later lines with the same header
                    // are ignored.
                    return elements;
                }
            }
        }
        return null;
    }

    /**
     * 医療機関コード取得
     * @param prescription 行データ
     * @param indexes 連結する要素index
     * @return 医療機関コード（"-"区切り）
     */
    protected String getInstitutionCode(final String[] prescription, final int... indexes) {
        List<String> codes = new ArrayList<>();
        for (int i : indexes) {
            // An index past the end of the row adds an empty part. For ["1","13","1","2345678"]
            // with indexes 1,2,3 the result is "13-1-2345678", and with indexes 1,2,9 it is
            // "13-1-".
            codes.add(getArrayElement(prescription, i, ""));
        }
        // If no indexes are given, the join returns an empty string.
        return String.join("-", codes);
    }

    /**
     * 文字列配列要素取得
     * @param arrays 配列
     * @param index Index
     * @param defaultValue 既定値
     * @return 配列要素文字列 
     */
    protected String getArrayElement(final String[] arrays, final int index, final String defaultValue) {
        // Rows that lost trailing empty fields in split are shorter than their layout, so a
        // missing position falls back to defaultValue and does not throw.
        if (arrays.length <= index) {
            return defaultValue;
        }
        return arrays[index];
    }

    /**
     * リソースを解放
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        if (client != null) {
            client.close();
        }
    }

    /**
     * WebApi要求用Http接続生成
     * @return WebApiRequest
     * @throws URISyntaxException
     * @throws IOException
     * @throws GeneralSecurityException
     */
    protected WebApiRequest createWebApiRequest() throws URISyntaxException, IOException, GeneralSecurityException {
        // The configured URI is turned into a URL here, and its scheme later decides whether
        // HttpClientBuilder sets up TLS.
        HttpClientConfiguration.HttpClientConfigurationBuilder builder = HttpClientConfiguration.builder()
                .url(configuration.getUri().toURL())
                .trustStore(configuration.getTrustKeyStore())
                .keyStore(configuration.getClientKeyStore())
                .keyAlias(configuration.getKeyAlias())
                .keyPassword(configuration.getClientKeyPassword());

        ProxyConfiguration proxyConfiguration = configuration.getProxyConfiguration();
        // With no proxy configuration, the proxy fields stay unset, so proxyHost is null and
        // HttpClientBuilder skips proxy setup.
        if (proxyConfiguration != null) {
            builder.proxyHost(proxyConfiguration.getProxyHost())
                    .proxyPort(proxyConfiguration.getProxyPort())
                    .proxyUser(proxyConfiguration.getProxyUser())
                    .proxyPassword(proxyConfiguration.getProxyPassword());
        }

        HttpClientConfiguration config = builder.build();
        CloseableHttpClient httpClient = HttpClientBuilder.build(config);
        // The request object gets the built client together with the original URI.
        return new WebApiRequest(httpClient, configuration.getUri());
    }
}
