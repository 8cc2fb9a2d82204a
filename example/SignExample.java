/*
 * Example caller of the library: signs one input file with the facade for its kind.
 *   SignExample prescription|dispensing|document INPUT OUTPUT [PRESCRIPTION_XML]
 * PRESCRIPTION_XML (dispensing only) is a signed prescription XML that the dispensing refers to.
 * Settings come from example/example.properties (-Dsettings=FILE for another file); a
 * -Dname=value on the command line overrides each of them.
 */
import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Properties;

import jp.co.rendario.signature.remote.DispensingXml;
import jp.co.rendario.signature.remote.DocumentXml;
import jp.co.rendario.signature.remote.KeyStoreLoader;
import jp.co.rendario.signature.remote.KeyStoreTypes;
import jp.co.rendario.signature.remote.PrescriptionXml;
import jp.co.rendario.signature.remote.ProxyConfiguration;
import jp.co.rendario.signature.remote.RemoteSignatureConfiguration;
import jp.co.rendario.signature.remote.SignStatus;
import jp.co.rendario.signature.remote.SignatureDispensingFacade;
import jp.co.rendario.signature.remote.SignatureDocumentFacade;
import jp.co.rendario.signature.remote.SignaturePrescriptionFacade;
import jp.co.rendario.signature.remote.Token;

public class SignExample {

    /**
     * Filled once by main from the settings file before the first get call, so any get made
     * earlier would see only system properties.
     */
    private static final Properties settings = new Properties();

    /** The setting from the command line, else from the file; null when empty. */
    private static String get(String name) {
        // A -D value wins and the file value is only its default; an empty value counts as unset,
        // so -DproxyHost= on the command line switches off a proxy that the file names.
        String value = System.getProperty(name, settings.getProperty(name, ""));
        return value.isEmpty() ? null : value;
    }

    public static void main(String[] args) throws Exception {
        // With fewer than three arguments the program exits with code 2 before reading any file.
        if (args.length < 3) {
            System.err.println("usage: SignExample prescription|dispensing|document INPUT OUTPUT [PRESCRIPTION_XML]");
            System.exit(2);
        }
        // The settings file is read before anything else, so the -Dsettings path decides which
        // file every later get falls back on.
        try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty("settings", "example/example.properties")))) {
            settings.load(reader);
        }
        // An unset store type reaches KeyStoreTypes.valueOf as null and fails there, so both store
        // types must be set in one place or the other.
        KeyStore trustStore = KeyStoreLoader.load(KeyStoreTypes.valueOf(get("trustStoreType")), get("trustStore"), get("trustStorePassword"));
        // The client store is opened with clientKeyPassword, and the same value is passed again
        // below as the key password.
        KeyStore clientKeyStore = KeyStoreLoader.load(KeyStoreTypes.valueOf(get("clientKeyStoreType")), get("clientKeyStore"), get("clientKeyPassword"));
        // A proxy is built only when proxyHost is set, and then proxyPort must be set and numeric
        // or parseInt throws; the proxy user and password may stay null.
        ProxyConfiguration proxy = get("proxyHost") == null ? null
                : new ProxyConfiguration(get("proxyHost"), Integer.parseInt(get("proxyPort")), get("proxyUser"), get("proxyPassword"));
        RemoteSignatureConfiguration configuration = new RemoteSignatureConfiguration(
                URI.create(get("serverUrl")), proxy, trustStore, clientKeyStore, get("keyAlias"), get("clientKeyPassword"));
        Token token = new Token(get("jwt"));
        // The whole input file is read as UTF-8 text before the kind is checked.
        String input = Files.readString(Paths.get(args[1]));

        SignStatus status;
        switch (args[0]) {
            case "prescription":
                try (SignaturePrescriptionFacade facade = new SignaturePrescriptionFacade(configuration)) {
                    PrescriptionXml xml = facade.sign(token, input);
                    // true lets an existing OUTPUT file be overwritten; each facade is closed by
                    // its try block once the file is written.
                    xml.writeTo(args[2], true);
                    status = xml.getSignStatus();
                }
                break;
            case "dispensing":
                // The fourth argument is read only for dispensing; without it null is passed on as
                // the reference prescription.
                String prescriptionXml = args.length > 3 ? Files.readString(Paths.get(args[3])) : null;
                try (SignatureDispensingFacade facade = new SignatureDispensingFacade(configuration)) {
                    DispensingXml xml = facade.sign(token, input, prescriptionXml);
                    xml.writeTo(args[2], true);
                    status = xml.getSignStatus();
                }
                break;
            case "document":
                try (SignatureDocumentFacade facade = new SignatureDocumentFacade(configuration)) {
                    DocumentXml xml = facade.sign(token, input);
                    xml.writeTo(args[2], true);
                    status = xml.getSignStatus();
                }
                break;
            default:
                // An unknown kind fails only after the settings, key stores and input have been
                // loaded.
                throw new IllegalArgumentException("unknown kind: " + args[0]);
        }
        // Prints whatever code and message the service returned; the exit status does not depend
        // on them.
        System.out.println("status " + status.getStatusCode() + ": " + status.getStatusMessage());
    }
}
