/*
 * Stand-in for the remote signature Web API (test and example use only; not the real service).
 *
 * Serves HTTPS on localhost with stubs/server.p12 and asks for a client certificate that the same
 * store trusts. POST {basePath}v1/Signature/{Prescription|Dispensing|Document}/Sign takes
 * {"Token","Digest","InstitutionCode","InstitutionName"} and answers
 * {"statusCode","statusMessage","signedXmlData"}: signedXmlData is the Base64 of a ds:Signature
 * whose one Reference (#PrescriptionDocument, #Dispensing or #FHIRDocument) carries the posted
 * SHA-256 digest, signed with SHA256withRSA under the server's key.
 *
 * Status codes of this stand-in:
 *   "0"  signed
 *   "1"  the token is not a JWT (three dot-separated parts with a JSON payload)
 *   "2"  the token has no exp, or its exp has passed
 * A request that is not JSON or whose Digest is not Base64 gets HTTP 400; other paths get 404.
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=stub.RemoteSignatureServer -Dexec.args="8443 /api/"
 */
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class RemoteSignatureServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Route under the base path, and the id of the element that it signs. */
    private static final Map<String, String> ROUTES = Map.of(
            "v1/Signature/Prescription/Sign", "PrescriptionDocument",
            "v1/Signature/Dispensing/Sign", "Dispensing",
            "v1/Signature/Document/Sign", "FHIRDocument");

    private final PrivateKey key;
    private final X509Certificate certificate;

    private RemoteSignatureServer(PrivateKey key, X509Certificate certificate) {
        this.key = key;
        this.certificate = certificate;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "8443"));
        String basePath = args.length > 1 ? args[1] : System.getProperty("basePath", "/api/");
        HttpsServer server = start(port, basePath, System.getProperty("keyStore", "stubs/server.p12"), System.getProperty("keyStorePassword", "changeit"));
        System.out.println("stand-in signature server on https://localhost:" + server.getAddress().getPort() + basePath);
    }

    /**
     * Starts the server on localhost (port 0 picks a free one). The key store holds the server's
     * key and the client certificates it accepts.
     */
    public static HttpsServer start(int port, String basePath, String keyStorePath, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        String alias = null;
        for (String a : Collections.list(store.aliases())) {
            if (store.isKeyEntry(a)) {
                alias = a;
            }
        }
        RemoteSignatureServer signer = new RemoteSignatureServer((PrivateKey) store.getKey(alias, password.toCharArray()), (X509Certificate) store.getCertificate(alias));

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                params.setNeedClientAuth(true);
            }
        });
        for (Map.Entry<String, String> route : ROUTES.entrySet()) {
            String path = basePath + route.getKey();
            server.createContext(path, exchange -> signer.handle(exchange, path, route.getValue()));
        }
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange, String path, String referenceId) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod()) || !path.equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body;
            try {
                JsonNode request = MAPPER.readTree(exchange.getRequestBody());
                body = MAPPER.writeValueAsBytes(sign(request.path("Token").asText(""), request.path("Digest").asText(""), referenceId));
            } catch (IOException | IllegalArgumentException e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private Map<String, String> sign(String token, String digest, String referenceId) throws IOException {
        byte[] digestValue = Base64.getDecoder().decode(digest);
        String[] parts = token.split("\\.", -1);
        JsonNode claims;
        try {
            claims = MAPPER.readTree(Base64.getUrlDecoder().decode(parts[1]));
        } catch (IOException | RuntimeException e) {
            claims = null;
        }
        if (parts.length != 3 || claims == null || !claims.isObject()) {
            return Map.of("statusCode", "1", "statusMessage", "token is not a JWT.");
        }
        if (!claims.path("exp").canConvertToLong() || claims.path("exp").asLong() <= System.currentTimeMillis() / 1000) {
            return Map.of("statusCode", "2", "statusMessage", "token has expired.");
        }
        try {
            return Map.of("statusCode", "0", "statusMessage", "signed.",
                    "signedXmlData", Base64.getEncoder().encodeToString(signature(referenceId, digestValue).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IOException("signing failed.", e);
        }
    }

    /** Builds ds:Signature over a Reference whose digest was computed by the client. */
    private String signature(String referenceId, byte[] digestValue) throws Exception {
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        Reference reference = factory.newReference("#" + referenceId, factory.newDigestMethod(DigestMethod.SHA256, null), null, null, null, digestValue);
        // Exclusive C14N: SignedInfo must not take in the namespaces of wherever the client places it.
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                List.of(reference));
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newX509Data(List.of(certificate))));

        DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
        documentFactory.setNamespaceAware(true);
        Document doc = documentFactory.newDocumentBuilder().newDocument();
        DOMSignContext context = new DOMSignContext(key, doc);
        context.setDefaultNamespacePrefix("ds");
        factory.newXMLSignature(signedInfo, keyInfo).sign(context);

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }
}
