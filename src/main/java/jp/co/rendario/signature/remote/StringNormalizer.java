/*
 * Prepares text for signing by optionally unifying line breaks and then Base64-encoding it in a
 * given charset. The line-break step applies only if setLineFeedTo is called before toBase64.
 */
package jp.co.rendario.signature.remote;

import java.nio.charset.Charset;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
class StringNormalizer {

    private final String original;
    /**
     * Identity by default, so toBase64 without setLineFeedTo encodes the text unchanged.
     */
    private Function<String, String> normalizeLineFeed = s -> s;

    /**
     * 正規化対象文字列を設定する
     * @param original 正規化する文字列
     * @return インスタンス
     */
    public static StringNormalizer newInstance(String original) {
        return new StringNormalizer(original);
    }

    /**
     * 改行コードを統一する
     * @param toCode 統一する改行コード
     * @return インスタンス
     */
    public StringNormalizer setLineFeedTo(String toCode) {
        // CRLF is matched before lone CR or LF, so "a\r\nb\rc" becomes "a\nb\nc" rather than
        // getting two breaks for the CRLF.
        normalizeLineFeed = s -> s.replaceAll("\\r\\n|\\r|\\n", toCode);
        return this;
    }

    /**
     * 文字列を指定の文字コードでBase64変換する
     * 改行コードが設定されている場合は、変換対象の文字列に改行コードを適用する
     * @param encoding 文字列変換する文字コード
     * @return Base64文字列
     */
    public String toBase64(Charset encoding) {
        String phrase = normalizeLineFeed.apply(original);
        return StringUtils.toBase64(phrase, encoding);
    }

}
