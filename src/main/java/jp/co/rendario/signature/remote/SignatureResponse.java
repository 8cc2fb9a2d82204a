/*
 * Response body read from the signing endpoints; the no-argument constructor and setters let
 * Jackson fill each of the three fields.
 */
package jp.co.rendario.signature.remote;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
class SignatureResponse {

    @JsonProperty("statusCode")
    private String statusCode;

    @JsonProperty("statusMessage")
    private String statusMessage;

    /**
     * Holds Base64 text, which the facades decode as UTF-8 only when it is non-empty.
     */
    @JsonProperty("signedXmlData")
    private String signedXmlData;

}
