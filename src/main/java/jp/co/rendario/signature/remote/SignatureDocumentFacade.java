/*
 * Builds a signed document element from JSON document data. sign normalizes line breaks to LF and
 * stores the UTF-8 Base64 text in a DocumentElement. It then posts that element's digest, with the
 * token and institution details, to v1/Signature/Document/Sign through the inherited client.
 * Finally it stores the response status and the decoded signed XML on the element. fillInstitute
 * supplies the institution fields by following the JSON from its Composition entry to the
 * organization entry that the Composition references.
 */
package jp.co.rendario.signature.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SignatureDocumentFacade extends AbstractSignatureFacade {

    /**
     * Relative endpoint path passed to the client's post call.
     */
    private final String SignatureMethodUri = "v1/Signature/Document/Sign";

    /**
     * 「電子署名（文書情報）XML作成」クラスインスタンス生成
     *
     * @param configuration WebAPI設定情報
     * @throws RemoteSignatureException リモート認証に失敗した場合
     */
    public SignatureDocumentFacade(RemoteSignatureConfiguration configuration) throws RemoteSignatureException {
        // Passes a null client up to the superclass; the package-private constructor below is the
        // one that takes an explicit client.
        this(null, configuration);
    }

    /**
     * 「電子署名（文書情報）XML作成」クラスインスタンス生成
     *
     * @param client リクエストクライアント
     * @param configuration WebAPI設定情報
     * @throws RemoteSignatureException リモート認証に失敗した場合
     */
    SignatureDocumentFacade(WebApiRequest client,
                            RemoteSignatureConfiguration configuration) throws RemoteSignatureException {
        super(client, configuration);
    }

    /**
     * 「電子署名（文書情報）XML作成」メソッド
     *
     * @param token トークン
     * @param documentJson 文書情報データ（JSONデータ）
     * @return Document署名（DocumentXml）
     * @throws RemoteSignatureException XML作成に失敗した場合
     */
    public DocumentXml sign(Token token, String documentJson) throws RemoteSignatureException {

        log.info("【電子署名（文書情報）XML作成_開始】");
        // The token value is masked as **** and only its expiry is logged; a null token logs null
        // for both instead of failing here.
        log.debug("【電子署名（文書情報）XML作成_引数】"
                + "\nトークン：{}"
                + "\n有効期限：{}"
                + "\n文書情報データ：{}",
                token == null ? null : "****",
                token == null ? null : token.getExpiresAt(),
                documentJson
        );

        // Checked before the try block, so null or empty input surfaces as a
        // RemoteSignatureException wrapping IllegalArgumentException, not as the generic "sign
        // failed." wrapper.
        if (StringUtils.isNullOrEmpty(documentJson)) {
            throw new RemoteSignatureException(new IllegalArgumentException("documentJson is null or empty."));
        }

        // Everything below shares one try: a null token (at token.getOriginal()), unparsable JSON
        // in fillInstitute, a failed post and bad Base64 in the response all end in the catch
        // block.
        try {
            // 文書情報データをBase64変換
            String documentData = StringNormalizer.newInstance(documentJson)
                    .setLineFeedTo("\n")
                    .toBase64(StandardCharsets.UTF_8);

            // DocumentElementを構築しデータを設定
            DocumentElement xml = new DocumentElement();
            // The Base64 text is of the LF-normalized JSON, so inputs differing only in CRLF
            // versus LF produce the same document data.
            xml.setDocumentData(documentData);

            // ダイジェスト値を取得
            String digest = xml.getDocumentDigestValue();

            // サインリクエスト情報設定
            SignatureRequest request = SignatureRequest.builder()
                    .token(token.getOriginal())
                    .digest(digest)
                    .build();

            //医療機関情報を設定
            fillInstitute(request, documentJson);

            // WebAPI経由で署名データを取得
            SignatureResponse res = client.post(SignatureMethodUri, request, new SignatureResponse[0]);

            // SignStatusを設定
            xml.setSignStatus(new SignStatus(res));

            // When the response has no signed data, the element is still returned with only its
            // sign status set.
            if (!StringUtils.isNullOrEmpty(res.getSignedXmlData())) {
                // res.getSignedXmlData() は Base64
                // 署名データをBase64デコード
                String signedXml = StringUtils.fromBase64(res.getSignedXmlData(), StandardCharsets.UTF_8);
                // 署名データを設定
                xml.setDocumentSign(signedXml);
            }

            log.info("【電子署名（文書情報）XML作成_終了】");

            return xml;

        } catch (Exception e) {
            // Every exception, including the IOException declared by fillInstitute, is logged and
            // rewrapped with the message "sign failed.".
            log.error("【電子署名（文書情報）XML作成_エラー】", e);
            throw new RemoteSignatureException("sign failed.", e);
        }
    }

    /**
     * サインリクエスト情報設定
     *
     * @param request サインリクエスト
     * @param documentJson 文書情報
     * @throws IOException JSONからのオブジェクト変換に失敗した場合
     */
    protected void fillInstitute(SignatureRequest request, String documentJson) throws IOException {

        // The JSON is parsed again here, separately from the Base64 copy; path() returns a missing
        // node instead of null, so absent keys fall through the loops below rather than throwing.
        JsonNode root = new ObjectMapper().readTree(documentJson);
        JsonNode entries = root.path("entry");

        // entries の中から、resourceType が "Composition" のものを検索
        JsonNode composition = null;
        // The first entry whose resource.resourceType is exactly "Composition" wins; if "entry" is
        // absent, the loop runs zero times and the warn branch returns.
        for (JsonNode entry : entries) {
            if ("Composition".equals(entry.path("resource").path("resourceType").asText(null))) {
                composition = entry;
                break;
            }
        }
        // Each of the three lookups returns early on failure, leaving institution code and name
        // unset on the request instead of throwing.
        if (composition == null) {
            log.warn("resourceType=Composition が見つかりませんでした");
            return;
        }

        // Composition.author の中から、type が "Organization" のものを検索
        String reference = null;
        // Example: authors [{type:"Practitioner"}, {type:"Organization",
        // reference:"urn:uuid:abc"}] yield "urn:uuid:abc"; an Organization author without a
        // reference gives null and hits the warn branch.
        for (JsonNode author : composition.path("resource").path("author")) {
            if ("Organization".equals(author.path("type").asText(null))) {
                reference = author.path("reference").asText(null);
                break;
            }
        }
        if (reference == null) {
            log.warn("author.type=Organization: referenceが見つかりませんでした");
            return;
        }

        // entries の中から、fullUrl=reference のものを検索
        JsonNode record = null;
        // The reference must equal fullUrl character for character; the first match is used.
        for (JsonNode entry : entries) {
            if (reference.equals(entry.path("fullUrl").asText(null))) {
                record = entry;
                break;
            }
        }
        if (record == null) {
            log.warn("病院・クリニック（文書情報）の医療機関情報が取得出来ませんでした");
            return;
        }

        // Unlike the early returns above, a missing name or identifier here becomes ""; only the
        // value of the first identifier is read.
        request.setInstitutionName(record.path("resource").path("name").asText(""));
        request.setInstitutionCode(record.path("resource").path("identifier").path(0).path("value").asText(""));
    }

}
