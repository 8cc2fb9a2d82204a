/*
 * Turns dispensing CSV into signed dispensing XML. sign checks the CSV, normalizes its line feeds
 * and Base64-encodes it, and places it in a DispensingElement along with the referenced
 * prescription XML. It then digests that element, sends token and digest, plus institution fields
 * from record 11 of the CSV, to the dispensing sign endpoint through the inherited client. The
 * response's status and decoded signed XML are written back into the same element.
 */
package jp.co.rendario.signature.remote;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

/**
 * 電子調剤XML作成を支援するクラス。
 */
@Slf4j
public class SignatureDispensingFacade extends AbstractSignatureFacade {
    private final String SignatureMethodUri = "v1/Signature/Dispensing/Sign";

    /**
     * インスタンスを作成する。
     * @param configuration 設定情報
     * @throws RemoteSignatureException インスタンス生成エラー
     */
    public SignatureDispensingFacade(RemoteSignatureConfiguration configuration) throws RemoteSignatureException {
        this(null, configuration);
    }

    SignatureDispensingFacade(WebApiRequest client, RemoteSignatureConfiguration configuration) throws RemoteSignatureException {
        super(client, configuration);
    }

    /**
     * 調剤CSVデータ、トークンから調剤XMLに変換して電子署名したデータを取得する。
     * @param token       トークン
     * @param dispensingCsv 調剤CSVデータ
     * @return 電子処方箋XML
     * @throws RemoteSignatureException 署名処理エラー
     */
    public DispensingXml sign(Token token, String dispensingCsv) throws RemoteSignatureException {
        return sign(token, dispensingCsv, null);
    }

    /**
     * 調剤CSVデータ、トークンから調剤XMLに変換して電子署名したデータを取得する。
     * @param token             トークン
     * @param dispensingCsv       調剤CSV
     * @param prescriptionXml　 電子処方箋XML
     * @return 電子処方箋XML
     * @throws RemoteSignatureException 署名処理エラー
     */
    public DispensingXml sign(Token token, String dispensingCsv, String prescriptionXml) throws RemoteSignatureException {
        log.info("【電子処方箋（調剤）XML作成_開始】");
        // The token itself is masked as **** so its value never reaches the log; only its expiry
        // is shown.
        log.debug("【電子処方箋（調剤）XML作成_引数】\nトークン：{}\n有効期限：{}\n調剤データ：{}\n電子処方箋：{}",
                token == null ? null : "****",
                token == null ? null : token.getExpiresAt(),
                dispensingCsv,
                prescriptionXml);
        // This check sits outside the try, so the caller gets the IllegalArgumentException as the
        // direct cause rather than under the "sign failed." wrapper.
        if (StringUtils.isNullOrEmpty(dispensingCsv)) {
            throw new RemoteSignatureException(new IllegalArgumentException("dispensingCsv is null or empty."));
        }
        try {
            String dispensingData = StringNormalizer.newInstance(dispensingCsv)
                    .setLineFeedTo("\n")
                    .toBase64(StandardCharsets.UTF_8);

            DispensingElement xml = new DispensingElement();
            // 調剤データ設定
            xml.setDispensingData(dispensingData);
            // 電子処方箋XML設定
            xml.setReferencePrescription(prescriptionXml);

            // Taken after both setters, so that the digest reflects the data and the reference set
            // above.
            String digest = xml.getDispensingDigestValue();

            SignatureRequest request =
                    SignatureRequest.builder()
                            .token(token.getOriginal())
                            .digest(digest)
                            .build();

            // Institution fields are read from the raw CSV, not from the normalized Base64 data.
            fillInstitute(request, dispensingCsv);

            // 調剤XMLデータ署名取得
            SignatureResponse res = this.client.post(SignatureMethodUri, request);

            // The status is kept even when no signed XML comes back; the signature block is added
            // only for non-empty data.
            xml.setSignStatus(new SignStatus(res));
            if (!StringUtils.isNullOrEmpty(res.getSignedXmlData())) {
                String signedXml = StringUtils.fromBase64(res.getSignedXmlData(), StandardCharsets.UTF_8);
                xml.setDispensingSign(signedXml);
            }
            log.info("【電子処方箋（調剤）XML作成_終了】");
            return xml;
        } catch (Exception e) {
            log.debug("【電子処方箋（調剤）XML作成_エラー】", e);
            throw new RemoteSignatureException("sign failed.", e);
        }
    }

    protected void fillInstitute(SignatureRequest request, String csv) throws IOException {
        String[] record = findPrescriptionRecord(csv, "11");
        // Without record 11, the request is sent with no institution name or code.
        if (record == null) {
            log.warn("薬局医療機関情報が取得出来ませんでした");
            return;
        }

        // Field 1 is the name, defaulting to an empty string, and fields 2 to 4 are combined into
        // the code.
        request.setInstitutionName(getArrayElement(record, 1, ""));
        request.setInstitutionCode(getInstitutionCode(record, 2, 3, 4));
    }
}
