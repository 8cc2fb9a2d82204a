/*
 * Holds the status code and message copied from a SignatureResponse when it is built; only code in
 * this package can create one, because the constructor is package-private.
 */
package jp.co.rendario.signature.remote;

import lombok.Getter;

/**
 * リモート署名の結果ステータス。
 */
@Getter
public class SignStatus {

    /** ステータスコード */
    private final String statusCode;

    /** ステータスメッセージ */
    private final String statusMessage;

    /**
     * Web APIの応答から作成する。
     * @param response 署名応答
     */
    SignStatus(final SignatureResponse response) {
        this.statusCode = response.getStatusCode();
        this.statusMessage = response.getStatusMessage();
    }
}
