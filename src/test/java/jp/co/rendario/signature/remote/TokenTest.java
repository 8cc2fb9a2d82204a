/*
 * Tests how Token reads exp from a JWT payload, where the expiry boundary falls, how empty tokens
 * behave and which exceptions malformed strings raise. The jwt helper also builds the tokens that
 * SignFacadeTest sends.
 */
package jp.co.rendario.signature.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class TokenTest {

    /** An unsigned JWT whose payload is {"exp":exp}. */
    static String jwt(long exp) {
        String payload = "{\"exp\":" + exp + "}";
        // The header and signature parts are fixed strings; only the payload varies, encoded as
        // standard Base64 without padding.
        return "eyJhbGciOiJub25lIn0." + Base64.getEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    }

    @Test
    void readsExpiryAndExpiresAtThatInstant() throws Exception {
        Token token = new Token(jwt(1_700_000_000L));
        OffsetDateTime expiresAt = token.getExpiresAt();
        assertEquals(1_700_000_000L, expiresAt.toEpochSecond());
        assertEquals(jwt(1_700_000_000L), token.getOriginal());
        assertFalse(token.isEmpty());
        assertFalse(token.expired(expiresAt.minusSeconds(1)));
        // A token already counts as expired at exactly its exp instant, not one second later.
        assertTrue(token.expired(expiresAt));
        assertTrue(token.expired(expiresAt.plusSeconds(1)));
        // The no-argument form compares with the current time, and 1_700_000_000 seconds lies
        // before it.
        assertTrue(token.expired());
    }

    @Test
    void emptyTokens() throws Exception {
        assertTrue(Token.EMPTY().isEmpty());
        // An empty token never counts as expired.
        assertFalse(Token.EMPTY().expired());
        assertTrue(new Token("").isEmpty());
        // Both "" and null give an empty token rather than an exception.
        assertTrue(new Token(null).isEmpty());
    }

    @Test
    void refusesMalformedJwt() {
        // Too few parts, a payload that is not Base64, and one that is not JSON.
        assertThrows(IllegalArgumentException.class, () -> new Token("header.payload"));
        assertThrows(IllegalArgumentException.class, () -> new Token("a.!!.c"));
        // A payload that decodes but is not JSON raises RemoteSignatureException, not
        // IllegalArgumentException.
        assertThrows(RemoteSignatureException.class, () -> new Token("a.bm90IGpzb24.c"));
        // exp must be a whole number of seconds.
        assertThrows(IllegalArgumentException.class, () -> new Token("a." + Base64.getEncoder().encodeToString("{\"exp\":\"soon\"}".getBytes(StandardCharsets.UTF_8)) + ".c"));
    }
}
