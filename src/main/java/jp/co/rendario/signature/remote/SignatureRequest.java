/*
 * Request body posted to the signing endpoints; Jackson writes the fields as Token, Digest,
 * InstitutionCode and InstitutionName.
 */
package jp.co.rendario.signature.remote;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
class SignatureRequest {

    @JsonProperty("Token")
    private final String token;

    @JsonProperty("Digest")
    private final String digest;

    /**
     * Left mutable so that fillInstitute can set it after build().
     */
    @JsonProperty("InstitutionCode")
    private String institutionCode;

    @JsonProperty("InstitutionName")
    private String institutionName;

}
