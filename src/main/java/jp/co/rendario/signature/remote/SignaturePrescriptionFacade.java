/*
 * Builds a signed prescription element from CSV prescription data, with the same steps as the
 * document facade. Line breaks are normalized to LF, and the UTF-8 Base64 text is stored in a
 * PrescriptionElement. Its digest is posted with the token and institution details to
 * v1/Signature/Prescription/Sign, and the response status and the decoded signed XML are stored
 * back on the element. Institution details come from a CSV record found through the inherited
 * helpers.
 */
package jp.co.rendario.signature.remote;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SignaturePrescriptionFacade extends AbstractSignatureFacade {

    /**
     * Relative endpoint path passed to the client's post call.
     */
    private final String SignatureMethodUri = "v1/Signature/Prescription/Sign";

    /**
     * 「電子署名（処方箋）XML作成」クラスインスタンス生成
     *
     * @param configuration WebAPI設定情報
     * @throws RemoteSignatureException リモート認証に失敗した場合
     */
    public SignaturePrescriptionFacade(RemoteSignatureConfiguration configuration) throws RemoteSignatureException {
        this(null, configuration);
    }

    /**
     * 「電子署名（処方箋）XML作成」クラスインスタンス生成
     *
     * @param client リクエストクライアント
     * @param configuration WebAPI設定情報
     * @throws RemoteSignatureException リモート認証に失敗した場合
     */
    SignaturePrescriptionFacade(WebApiRequest client,
                                RemoteSignatureConfiguration configuration) throws RemoteSignatureException {
        super(client, configuration);
    }

    /**
     * 「電子署名（処方箋）XML作成」メソッド
     *
     * @param token トークン
     * @param prescriptionCsv 処方箋データ（CSVデータ）
     * @return 処方箋署名（PrescriptionXml）
     * @throws RemoteSignatureException 引数不正、XML作成に失敗した場合
     */
    public PrescriptionXml sign(Token token, String prescriptionCsv) throws RemoteSignatureException {

        log.info("【電子処方箋（処方）XML作成_開始】");
        log.debug("【電子処方箋（処方）XML作成_引数】"
                + "\nトークン：{}"
                + "\n有効期限：{}"
                + "\n処方箋データ：{}",
                token == null ? null : "****",
                token == null ? null : token.getExpiresAt(),
                prescriptionCsv
        );

        // Checked outside the try, so this error keeps its IllegalArgumentException cause instead
        // of becoming "sign failed.".
        if (StringUtils.isNullOrEmpty(prescriptionCsv)) {
            throw new RemoteSignatureException(new IllegalArgumentException("prescriptionCsv is null or empty."));
        }

        // A null token fails at token.getOriginal() inside this block and, like any other failure
        // below, is rethrown as "sign failed.".
        try {
            // 処方箋データをBase64変換
            String prescriptionData = StringNormalizer.newInstance(prescriptionCsv)
                    .setLineFeedTo("\n")
                    .toBase64(StandardCharsets.UTF_8);

            // PrescriptionElementを構築しデータを設定
            PrescriptionElement xml = new PrescriptionElement();
            xml.setPrescriptionData(prescriptionData);

            // ダイジェスト値を取得
            String digest = xml.getPrescriptionDocumentDigestValue();

            // サインリクエスト情報設定
            SignatureRequest request = SignatureRequest.builder()
                    .token(token.getOriginal())
                    .digest(digest)
                    .build();

            //医療機関情報を設定
            fillInstitute(request, prescriptionCsv);

            // WebAPI経由で署名データを取得
            SignatureResponse res = client.post(SignatureMethodUri, request, new SignatureResponse[0]);

            // SignStatusを設定
            xml.setSignStatus(new SignStatus(res));

            // Empty signed data leaves the prescription signature unset, and the element is
            // returned with only its status.
            if (!StringUtils.isNullOrEmpty(res.getSignedXmlData())) {
                // res.getSignedXmlData() は Base64
                // 署名データをBase64デコード
                String signedXml = StringUtils.fromBase64(res.getSignedXmlData(), StandardCharsets.UTF_8);
                // 署名データを設定
                xml.setPrescriptionSign(signedXml);
            }

            log.info("【電子処方箋（処方）XML作成_終了】");

            return xml;

        } catch (Exception e) {
            // Every exception, including the IOException declared by fillInstitute, is logged and
            // rewrapped.
            log.error("【電子処方箋（処方）XML作成_エラー】", e);
            throw new RemoteSignatureException("sign failed.", e);
        }
    }

    /**
     * サインリクエスト情報設定
     *
     * @param request サインリクエスト
     * @param csv 処方箋データ
     * @throws IOException CSVからのオブジェクト変換に失敗した場合
     */
    protected void fillInstitute(SignatureRequest request, String csv) throws IOException {

        // Looks up the record keyed "1"; when none is found, the request is sent without an
        // institution code or name.
        String[] record = findPrescriptionRecord(csv, "1");
        if(record == null) {
            log.warn("病院・クリニック（処方）の医療機関情報が取得出来ませんでした");
            return;
        }
        // Positions are written one-based and then shifted: 5 - 1 reads array index 4 for the
        // name, with "" as the fallback, and the code is built from indices 3, 1 and 2.
        request.setInstitutionName(getArrayElement(record, 5 - 1, ""));
        request.setInstitutionCode(getInstitutionCode(record, 4 - 1, 2 - 1, 3 - 1));
    }

}
