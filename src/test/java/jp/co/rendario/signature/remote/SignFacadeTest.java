package jp.co.rendario.signature.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignature;

import org.apache.xml.security.c14n.Canonicalizer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stub.RemoteSignatureServer;

class SignFacadeTest {

    private static HttpsServer server;
    private static RemoteSignatureConfiguration configuration;
    private static Token token;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 picks a free port, which is why the configuration is built only after the server
        // is up.
        server = RemoteSignatureServer.start(0, "/api/", "stubs/server.p12", "changeit");
        configuration = configuration("/api/");
        token = new Token(TokenTest.jwt(4_102_444_800L));
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /**
     * The base path ends with "/", so the API's relative paths resolve beneath it; no proxy is
     * configured.
     */
    private static RemoteSignatureConfiguration configuration(String basePath) throws Exception {
        return new RemoteSignatureConfiguration(URI.create("https://localhost:" + server.getAddress().getPort() + basePath),
                KeyStoreLoader.load(KeyStoreTypes.JKS, "stubs/truststore.jks", "changeit"),
                KeyStoreLoader.load(KeyStoreTypes.PKCS12, "stubs/client.p12", "changeit"),
                "changeit");
    }

    private static String read(String name) throws Exception {
        // Inputs are the sample files in the example directory that SignExample also reads.
        return Files.readString(Paths.get("example", name));
    }

    /**
     * The signature under signName refers to the element id, with that element's digest taken by
     * C14N of the element as it stands in the document.
     */
    private static Document assertSigned(String xml, String signName, String id) throws Exception {
        Document doc = XmlDocumentUtils.toDocument(xml);
        // Takes the first element with that tag, so exactly one signature of that name is
        // expected.
        Element sign = (Element) doc.getElementsByTagName(signName).item(0);
        assertNotNull(sign, signName);
        Element reference = (Element) sign.getElementsByTagNameNS(XMLSignature.XMLNS, "Reference").item(0);
        assertEquals("#" + id, reference.getAttribute("URI"));
        // Initialises the Apache XML Security library before a canonicalizer is requested.
        org.apache.xml.security.Init.init();
        ByteArrayOutputStream c14n = new ByteArrayOutputStream();
        // Looks the element up by a tag name equal to the id, which holds for
        // PrescriptionDocument, Dispensing and FHIRDocument; inclusive C14N also takes in
        // namespace declarations inherited from ancestors.
        Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS).canonicalizeSubtree(doc.getElementsByTagName(id).item(0), c14n);
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(c14n.toByteArray())),
                reference.getElementsByTagNameNS(XMLSignature.XMLNS, "DigestValue").item(0).getTextContent());
        return doc;
    }

    private static PrescriptionXml signPrescription(Token token) throws Exception {
        try (SignaturePrescriptionFacade facade = new SignaturePrescriptionFacade(configuration)) {
            // The facade is closed before the result is returned, and the result is still used
            // afterwards.
            return facade.sign(token, read("prescription.csv"));
        }
    }

    @Test
    void signsPrescription() throws Exception {
        PrescriptionXml xml = signPrescription(token);
        assertEquals("0", xml.getSignStatus().getStatusCode());
        assertEquals("signed.", xml.getSignStatus().getStatusMessage());
        assertSigned(xml.toXml(), "PrescriptionSign", "PrescriptionDocument");
    }

    @Test
    void signsDispensingWithReferencePrescription(@TempDir Path dir) throws Exception {
        // The prescription XML is handed on as a caller reads it back from a file, BOM and all.
        Path prescription = dir.resolve("prescription.xml");
        // The temporary directory is fresh, so a write with overWrite false succeeds.
        signPrescription(token).writeTo(prescription.toString(), false);
        try (SignatureDispensingFacade facade = new SignatureDispensingFacade(configuration)) {
            // Files.readString keeps the BOM as a leading U+FEFF character, and the facade must
            // still accept the text.
            DispensingXml xml = facade.sign(token, read("dispensing.csv"), Files.readString(prescription));
            assertEquals("0", xml.getSignStatus().getStatusCode());
            Document doc = assertSigned(xml.toXml(), "DispensingSign", "Dispensing");
            Element reference = (Element) doc.getElementsByTagName("ReferencePrescription").item(0);
            // ReferencePrescription sits directly under the element with id Dispensing, so the
            // dispensing digest covers the embedded prescription.
            assertEquals("Dispensing", ((Element) reference.getParentNode()).getAttribute("id"));
            // The prescription's document and its signature must each be copied in exactly once.
            assertEquals(1, reference.getElementsByTagName("PrescriptionDocument").getLength());
            assertEquals(1, reference.getElementsByTagName("PrescriptionSign").getLength());

            // Non-ASCII text in the reference prescription is digested as UTF-8, whatever the
            // platform charset (the tests run with ISO-8859-1).
            String named = Files.readString(prescription).replace("<ds:KeyInfo>", "<ds:KeyInfo><ds:KeyName>サンプル医院</ds:KeyName>");
            assertSigned(facade.sign(token, read("dispensing.csv"), named).toXml(), "DispensingSign", "Dispensing");

            // "<Document/>" lacks the prescription parts, and the failure arrives as the cause of
            // the RemoteSignatureException.
            RemoteSignatureException e = assertThrows(RemoteSignatureException.class, () -> facade.sign(token, read("dispensing.csv"), "<Document/>"));
            assertEquals("setReferencePrescription failed.", e.getCause().getMessage());
        }
    }

    @Test
    void signsDocument() throws Exception {
        try (SignatureDocumentFacade facade = new SignatureDocumentFacade(configuration)) {
            DocumentXml xml = facade.sign(token, read("document.json"));
            assertEquals("0", xml.getSignStatus().getStatusCode());
            assertSigned(xml.toXml(), "FHIRDocumentSign", "FHIRDocument");
        }
    }

    @Test
    void refusesEmptyInputBeforeAnyRequest() throws Exception {
        // Null and empty inputs are both refused, and each message names the argument that was
        // refused.
        try (SignaturePrescriptionFacade prescription = new SignaturePrescriptionFacade(configuration);
                SignatureDispensingFacade dispensing = new SignatureDispensingFacade(configuration);
                SignatureDocumentFacade document = new SignatureDocumentFacade(configuration)) {
            assertEquals("prescriptionCsv is null or empty.", assertThrows(RemoteSignatureException.class, () -> prescription.sign(token, "")).getMessage());
            assertEquals("dispensingCsv is null or empty.", assertThrows(RemoteSignatureException.class, () -> dispensing.sign(token, null)).getMessage());
            assertEquals("documentJson is null or empty.", assertThrows(RemoteSignatureException.class, () -> document.sign(token, "")).getMessage());
        }
    }

    @Test
    void expiredTokenGetsFailureStatusAndNoSign() throws Exception {
        PrescriptionXml xml = signPrescription(new Token(TokenTest.jwt(1_000_000_000L)));
        assertEquals("2", xml.getSignStatus().getStatusCode());
        assertFalse(xml.toXml().contains("PrescriptionSign"));
    }

    @Test
    void httpErrorFailsTheSign() throws Exception {
        try (SignatureDocumentFacade facade = new SignatureDocumentFacade(configuration("/missing/"))) {
            RemoteSignatureException e = assertThrows(RemoteSignatureException.class, () -> facade.sign(token, read("document.json")));
            assertEquals("sign failed.", e.getMessage());
            assertTrue(e.getCause().getMessage().startsWith("HTTP status 404"));
        }
    }

    @Test
    void fillsInstitutionFromPrescriptionAndDispensingCsv() throws Exception {
        try (SignaturePrescriptionFacade prescription = new SignaturePrescriptionFacade(configuration);
                SignatureDispensingFacade dispensing = new SignatureDispensingFacade(configuration)) {
            // A request built with no fields set, so every value asserted below comes from
            // fillInstitute.
            SignatureRequest request = SignatureRequest.builder().build();
            prescription.fillInstitute(request, read("prescription.csv"));
            assertEquals("サンプル医院", request.getInstitutionName());
            // The code is three CSV parts joined by "-", as in 13-1-1234567.
            assertEquals("13-1-1234567", request.getInstitutionCode());

            request = SignatureRequest.builder().build();
            dispensing.fillInstitute(request, read("dispensing.csv"));
            assertEquals("サンプル薬局", request.getInstitutionName());
            assertEquals("13-4-7654321", request.getInstitutionCode());

            // A short record leaves empty parts; a missing record leaves both fields null.
            request = SignatureRequest.builder().build();
            // Record 11 supplies only the first code part, so the other two stay empty and give
            // "13--".
            dispensing.fillInstitute(request, "11,薬局,13");
            assertEquals("13--", request.getInstitutionCode());
            request = SignatureRequest.builder().build();
            // Each facade receives the other kind's record, which neither one reads, so both
            // fields stay null.
            prescription.fillInstitute(request, "11,薬局,13,4,7654321");
            dispensing.fillInstitute(request, "1,1,1234567,13,医院");
            assertNull(request.getInstitutionName());
            assertNull(request.getInstitutionCode());
        }
    }

    @Test
    void fillsInstitutionFromFhirOrganizationAuthor() throws Exception {
        try (SignatureDocumentFacade document = new SignatureDocumentFacade(configuration)) {
            SignatureRequest request = SignatureRequest.builder().build();
            document.fillInstitute(request, read("document.json"));
            assertEquals("サンプル病院", request.getInstitutionName());
            // For FHIR input the name and code come from the Organization author, and the code has
            // no separators.
            assertEquals("1311234567", request.getInstitutionCode());

            // No Composition, no Organization author, and an author whose fullUrl is absent.
            for (String json : new String[] {
                    "{\"entry\":[]}",
                    "{\"entry\":[{\"resource\":{\"resourceType\":\"Composition\",\"author\":[{\"reference\":\"urn:o\",\"type\":\"Practitioner\"}]}},{\"fullUrl\":\"urn:o\",\"resource\":{\"name\":\"x\"}}]}",
                    "{\"entry\":[{\"resource\":{\"resourceType\":\"Composition\",\"author\":[{\"reference\":\"urn:o\",\"type\":\"Organization\"}]}}]}" }) {
                request = SignatureRequest.builder().build();
                document.fillInstitute(request, json);
                assertNull(request.getInstitutionName(), json);
                assertNull(request.getInstitutionCode(), json);
            }
        }
    }
}
