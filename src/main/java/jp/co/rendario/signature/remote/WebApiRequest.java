package jp.co.rendario.signature.remote;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Web API へ JSON を POST するクライアント。
 */
class WebApiRequest implements Closeable {

    /** HTTP接続 */
    private final CloseableHttpClient httpClient;

    /** 接続先の基底URI */
    private final URI uri;

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * コンストラクタ
     * @param httpClient HTTP接続
     * @param uri 接続先の基底URI
     */
    WebApiRequest(final CloseableHttpClient httpClient, final URI uri) {
        this.httpClient = httpClient;
        this.uri = uri;
    }

    /**
     * リクエストをJSONでPOSTし、応答JSONを変換して返す。
     * @param path 基底URIからの相対パス
     * @param request リクエスト
     * @param type 応答の型（配列の要素型で指定、省略時は代入先の型）
     * @return 応答
     * @throws IOException 通信失敗、または2xx以外の応答
     */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    final <T> T post(final String path, final Object request, final T... type) throws IOException {
        // The path is resolved as a relative URI, so a base path keeps its last segment only when
        // it ends with "/".
        HttpPost post = new HttpPost(uri.resolve(path));
        post.setEntity(new StringEntity(mapper.writeValueAsString(request), ContentType.APPLICATION_JSON));
        try (CloseableHttpResponse response = httpClient.execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP status " + status + ": " + body);
            }
            return mapper.readValue(body, (Class<T>) type.getClass().getComponentType());
        }
    }

    /**
     * HTTP接続を閉じる
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        httpClient.close();
    }
}
