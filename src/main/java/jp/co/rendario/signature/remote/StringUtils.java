package jp.co.rendario.signature.remote;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import lombok.experimental.UtilityClass;

@UtilityClass
class StringUtils {

    /**
     * 文字列がNull、または未入力か判定する
     * @param value 判定する文字列
     * @return true：Null、または空文字、false：上記以外
     */
    public static boolean isNullOrEmpty(String value) {
        // Whitespace-only strings count as not empty.
        return value == null || value.isEmpty();
    }

    /**
     * 指定文字列を指定の文字コードでBase64変換する
     *
     * @param value エンコードする文字列
     * @param encoding 変換する文字コード
     * @return エンコード済みの文字列
     */
    public static String toBase64(String value, Charset encoding) {
        byte[] bytes = value.getBytes(encoding);
        // Standard alphabet with padding and no line breaks: "abc" gives "YWJj".
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * 指定のBase64文字列を指定の文字コードに変換する
     *
     * @param base64 デコードするBase64文字列
     * @param encoding 変換する文字コード
     * @return デコード済みの文字列
     */
    public static String fromBase64(String base64, Charset encoding) {
        // The basic decoder rejects line breaks and URL-safe characters with
        // IllegalArgumentException; in sign this surfaces as RemoteSignatureException.
        byte[] bytes = Base64.getDecoder().decode(base64);
        // Byte sequences that are invalid in the charset become replacement characters, with no
        // exception.
        return new String(bytes, encoding);
    }

    /** JSONをオブジェクトにマッピングする
     *
     * 対象は単純階層のJSONとする
     *
     * @param json オブジェクトにマッピング対象のJSON
     * @return マッピングされた結果
     * @throws IOException JSONからのオブジェクト変換に失敗した場合
     */
    public static Map<String, Object> toObjectMap(String json) throws IOException {

        // オブジェクトに対象JSONをマッピング
        @SuppressWarnings("unchecked")
        Map<String, Object> map = new ObjectMapper().readValue(json, HashMap.class);
        // Nested objects come back as maps and arrays as lists; a top-level JSON array fails with
        // an IOException.
        return map;
    }

}
