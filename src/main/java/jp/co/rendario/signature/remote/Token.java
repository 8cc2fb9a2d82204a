package jp.co.rendario.signature.remote;

import java.io.IOException;
import java.time.OffsetDateTime;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Token {

    /**
     * トークンオリジナル
     */
    private final String original;

    /**
     * トークン有効期限
     */
    private final OffsetDateTime expiresAt;

    /**
     * Created on the first EMPTY() call and reused afterwards.
     */
    private static Token empty;

    /**
     * トークンインスタンス作成
     *
     * @param original トークンオリジナル
     * @param expiresAt トークン有効期限
     */
    private Token(String original, OffsetDateTime expiresAt) {

        log.info("【トークンオブジェクト作成_開始】");
        // The token text is masked; only whether it is null is logged.
        log.debug("【トークンオブジェクト作成_引数】"
                + "\noriginal: {}",
                original == null ? null : "****"
        );

        this.original = original;
        this.expiresAt = expiresAt;

        log.info("【トークンオブジェクト作成_終了】");
    }

    /**
     * emptyトークンインスタンス生成
     */
    private Token() {
        this(null, null);
    }

    /**
     * Token
     * @param original トークンオリジナル
     * @throws RemoteSignatureException 有効期限の取得に失敗した場合
     */
    public Token(String original) throws RemoteSignatureException {
        // A null or empty original gives a token with no expiry, which isEmpty() treats as empty
        // and expired() treats as not expired.
        this(original, getExpiresAt(original));
    }

    /**
     * 利用トークンを取得する
     *
     * @return 利用トークン
     */
    public String getOriginal() {
        return original;
    }

    /**
     * 利用トークンの有効期限を取得する
     *
     * @return 利用トークンの有効期限
     */
    public OffsetDateTime getExpiresAt() {
        return expiresAt;
    }

    /**
     * トークンの有効期限が切れているかを判定する
     *
     * @return トークンの有効期限 - 判定時間 = true: 切れている、false : 切れていない
     */
    public boolean expired() {
        return expired(OffsetDateTime.now());
    }

    /**
     * トークンの有効期限が切れているかを判定する
     *
     * @return 本メソッドの {@param now} を現在時刻で呼び出した場合の結果と同じ
     */
    boolean expired(OffsetDateTime now) {
        OffsetDateTime expiresAt = getExpiresAt();
        // An unknown expiry or time never counts as expired.
        if (expiresAt == null || now == null) {
            return false;
        }
        // The expiry instant itself counts as expired: expiresAt 12:00 and now 12:00 gives true.
        return !now.isBefore(expiresAt);
    }

    /**
     * トークンが空かどうか
     * 利用トークンの有効期限が空の場合、tokenが空と判定する
     * @return true：空の場合、false：上記以外
     */
    public boolean isEmpty() {
        // Emptiness depends on the expiry alone, so a token with a string but a null expiry also
        // counts as empty.
        return getExpiresAt() == null;
    }

    /**
     * 空のトークンオブジェクトを返却する
     *
     * @return 空のトークンオブジェクト
     */
    public static Token EMPTY() {
        if (empty == null) {
            empty = new Token();
        }
        return empty;
    }

    /**
     * トークンの有効期限を取得する
     *
     * @param original トークン
     * @return 利用トークンの有効期限
     * @throws RemoteSignatureException トークンデコードに失敗した場合
     */
    private static OffsetDateTime getExpiresAt(String original) throws RemoteSignatureException {
        try {
            // Only an IOException from Jwt is wrapped; other exceptions reach the caller
            // unchanged.
            return StringUtils.isNullOrEmpty(original) ? null : new Jwt(original).getExpiresAt();
        } catch (IOException e) {
            // 呼び出し側に処理を委譲
            throw new RemoteSignatureException("Token construct failed.", e);
        }
    }

}
