/*
 * Wraps a JWT string together with its decoded payload. The constructor splits the token on dots,
 * decodes the second segment from Base64 as UTF-8 and parses it into a claim map. getExpiresAt
 * converts the "exp" claim.
 */
package jp.co.rendario.signature.remote;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Map;

class Jwt {

    /** JWTトークン */
    private final String token;

    /** ペイロードデータ */
    private final Map<String, Object> claims;

    /**
     * コンストラクタ
     * @param token JWTトークン　
     * @throws IOException
     */
    public Jwt(final String token) throws IOException {
        this.token = token;
        // Decoding happens during construction, so a malformed token fails here and not on a later
        // getter.
        claims = createClaims(token);
    }

    /**
     * JWTトークン取得
     * @return JWTトークン
     */
    public String getToken() {
        return token;
    }

    /**
     * ペイロードデータ取得
     * @return ペイロードデータ
     */
    public Map<String, Object> getClaims() {
        return claims;
    }

    /**
     * トークン有効期限取得
     * @return トークン有効期限
     */
    public OffsetDateTime getExpiresAt() {
        // The raw "exp" value is passed on as is, and OffsetDateTimeUtils does the conversion.
        return OffsetDateTimeUtils.ofEpochSecond(claims.get("exp"));
    }

    /**
     * ペイロードデータ生成
     * @param token JWTトークン
     * @return ペイロードデータ
     * @throws IOException
     */
    private Map<String, Object> createClaims(final String token) throws IOException {
        if (StringUtils.isNullOrEmpty(token)) {
            throw new IllegalArgumentException("JWT is empty.");
        }

        String[] safeParts = token.split("\\.");
        // split drops trailing empty parts, so "a.b." gives ["a","b"] with length 2 and is
        // rejected just like "a.b".
        if (safeParts.length < 3) {
            throw new IllegalArgumentException("JWT part length less : " + token);
        }

        // Index 1 is the payload segment between the first and second dots.
        String decode = StringUtils.fromBase64(safeParts[1], StandardCharsets.UTF_8);
        return StringUtils.toObjectMap(decode);
    }

}
