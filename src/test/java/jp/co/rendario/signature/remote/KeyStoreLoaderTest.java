/*
 * Tests KeyStoreLoader on the stub stores of both types, and the copying of one key entry into a
 * new store, either as a KeyStore or as serialized bytes.
 */
package jp.co.rendario.signature.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class KeyStoreLoaderTest {

    private static final String PASSWORD = "changeit";

    @Test
    void loadsJksAndPkcs12AndRefusesWrongPassword() throws Exception {
        for (KeyStoreTypes type : KeyStoreTypes.values()) {
            // JKS maps to client.jks and every other constant to client.p12, so a new
            // KeyStoreTypes constant would be tested against the PKCS12 file.
            String path = type == KeyStoreTypes.JKS ? "stubs/client.jks" : "stubs/client.p12";
            KeyStore store = KeyStoreLoader.load(type, path, PASSWORD);
            // The store type must equal the constant's name, so the constant names have to match
            // the KeyStore type names.
            assertEquals(type.toString(), store.getType());
            assertNotNull(store.getKey("client", PASSWORD.toCharArray()));
            // A wrong password must surface as IOException.
            assertThrows(IOException.class, () -> KeyStoreLoader.load(type, path, "wrong"));
        }
    }

    @Test
    void extractsOneKeyIntoItsOwnStore() throws Exception {
        KeyStore client = KeyStoreLoader.load(KeyStoreTypes.PKCS12, "stubs/client.p12", PASSWORD);
        KeyStore extracted = KeyStoreLoader.extractKeyStore(client, "client", PASSWORD, KeyStoreTypes.JKS);
        // The extracted store must hold only the requested alias.
        assertEquals(List.of("client"), Collections.list(extracted.aliases()));
        assertEquals(client.getKey("client", PASSWORD.toCharArray()), extracted.getKey("client", PASSWORD.toCharArray()));

        // The byte form is protected with the same password and is read back through the plain
        // KeyStore API.
        byte[] bytes = KeyStoreLoader.extractKeyStoreToByteArray(client, "client", PASSWORD, KeyStoreTypes.PKCS12);
        KeyStore reloaded = KeyStore.getInstance("PKCS12");
        reloaded.load(new ByteArrayInputStream(bytes), PASSWORD.toCharArray());
        assertEquals(client.getCertificate("client"), reloaded.getCertificate("client"));

        // An absent alias yields null from both methods rather than an exception.
        assertNull(KeyStoreLoader.extractKeyStore(client, "absent", PASSWORD, KeyStoreTypes.JKS));
        assertNull(KeyStoreLoader.extractKeyStoreToByteArray(client, "absent", PASSWORD, KeyStoreTypes.JKS));
    }
}
