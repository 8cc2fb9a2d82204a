/*
 * Loads keystores from files and builds reduced copies that hold one client key. load opens the
 * file with the JCA type named by KeyStoreTypes. For PKCS12 only, a failed load is retried with
 * BouncyCastle's PKCS12 engine, whose entries are copied into a fresh JCA PKCS12 store, so callers
 * get a KeyStore either way. extractKeyStore copies one alias's key and certificate chain into a
 * new empty store of the requested type. extractKeyStoreToByteArray serializes that store under
 * the same key password.
 */
package jp.co.rendario.signature.remote;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;

import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;

/**
 * KeyStoreの読み込みや変換を行う。
 */
public class KeyStoreLoader {

    /**
     * Private because every member is static and the class is never instantiated.
     */
    private KeyStoreLoader() {
    }

    /**
     * KeyStoreを読み込む。
     * <p>PKCS12形式もサポート</p>
     * @param storeType    KeyStoreの形式
     * @param keyStorePath KeyStoreのPath
     * @param password     パスワード
     * @return 読み込んだKeyStore
     * @throws java.io.IOException 読み込み失敗
     * @throws java.security.GeneralSecurityException 読み込み失敗
     */
    public static KeyStore load(KeyStoreTypes storeType, String keyStorePath, String password) throws IOException, GeneralSecurityException {
        return load(storeType, new File(keyStorePath), password);
    }

    /**
     * KeyStoreを読み込む。
     * @param storeType    KeyStoreの形式
     * @param keyStoreFile 読み込むKeyStore
     * @param password     パスワード
     * @return 読み込んだKeyStore
     * @throws java.io.IOException 読み込み失敗
     * @throws java.security.GeneralSecurityException 読み込み失敗
     */
    public static KeyStore load(KeyStoreTypes storeType, File keyStoreFile, String password) throws IOException, GeneralSecurityException {
        try {
            // storeType.toString() is the enum constant name, JKS or PKCS12, and that name is the
            // type string KeyStore.getInstance expects.
            KeyStore keyStore = KeyStore.getInstance(storeType.toString());
            // try-with-resources closes the file before the catch block runs, so the PKCS12 retry
            // reopens the file from the start.
            try (InputStream is = new FileInputStream(keyStoreFile)) {
                keyStore.load(is, password.toCharArray());
            }
            return keyStore;
        } catch (Throwable t) {
            // PKCS12の場合はBC版で続けて読み込みを試みる
            if (storeType == KeyStoreTypes.PKCS12) {
                return loadBCPKCS12KeyStore(keyStoreFile, password);
            }
            throw t;
        }
    }

    /**
     * BC版でPKCS12を読み込む
     * @param keyStoreFile 読み込むKeyStore
     * @param password     パスワード
     * @return 読み込んだKeyStore
     * @throws java.io.IOException 読み込み失敗
     * @throws java.security.GeneralSecurityException 読み込み失敗
     */
    private static KeyStore loadBCPKCS12KeyStore(File keyStoreFile, String password) throws IOException, GeneralSecurityException {
        // The BouncyCastle engine is driven through its SPI methods directly rather than looked up
        // as a registered provider.
        PKCS12KeyStoreSpi.BCPKCS12KeyStore bcKeyStore = new PKCS12KeyStoreSpi.BCPKCS12KeyStore();
        try (InputStream is = new FileInputStream(keyStoreFile)) {
            bcKeyStore.engineLoad(is, password.toCharArray());
        }

        // BCPKCS12形式をPKCS12形式に変換
        KeyStore keyStore = KeyStore.getInstance(KeyStoreTypes.PKCS12.toString());
        // Loading from a null stream initializes an empty store; setEntry would throw on an
        // uninitialized store.
        keyStore.load(null, null);
        // Collections.list drains the alias enumeration into a list so it can be walked with
        // for-each.
        for (String alias : Collections.list(bcKeyStore.engineAliases())) {
            KeyStore.Entry entry = bcKeyStore.engineGetEntry(alias, new KeyStore.PasswordProtection(null));
            Key key = bcKeyStore.engineGetKey(alias, null);
            // The entry is first stored with an empty protection password. setKeyEntry then
            // replaces it under the same alias with the key protected by the file's password and
            // the entry's chain, so getKey on the result works with the password used to open the
            // file.
            keyStore.setEntry(alias, entry, new KeyStore.PasswordProtection(new char[0]));
            keyStore.setKeyEntry(alias, key, password.toCharArray(), ((KeyStore.PrivateKeyEntry) entry).getCertificateChain());
        }

        return keyStore;
    }

    /**
     * サーバ証明書を検証するKeyStoreを取得する。
     * @param clientKeyStore    クライアント証明書を含むKeyStore
     * @param clientKeyAlias    クライアント証明書のAlias
     * @param clientKeyPassword クライアント証明書のパスワード
     * @param storeType         出力するKeyStoreの形式
     * @return サーバ証明書を検証クライアント証明書のみを含むKeyStore
     * @throws java.io.IOException
     * @throws java.security.GeneralSecurityException
     */
    public static KeyStore extractKeyStore(KeyStore clientKeyStore, String clientKeyAlias, String clientKeyPassword, KeyStoreTypes storeType) throws IOException, GeneralSecurityException {
        // An unknown alias yields null rather than an exception, and extractKeyStoreToByteArray
        // passes that null on.
        if (!clientKeyStore.containsAlias(clientKeyAlias)) {
            return null;
        }

        // The key password is reused below for both the new store and its single entry.
        Key privateKey = clientKeyStore.getKey(clientKeyAlias, clientKeyPassword.toCharArray());
        Certificate[] outChain = clientKeyStore.getCertificateChain(clientKeyAlias);

        KeyStore extractedClientStore = KeyStore.getInstance(storeType.toString());

        // The output type may differ from the source's type; for example, a PKCS12 source can be
        // extracted into a JKS store.
        extractedClientStore.load(null, clientKeyPassword.toCharArray());
        extractedClientStore.setKeyEntry(clientKeyAlias, privateKey, clientKeyPassword.toCharArray(), outChain);

        return extractedClientStore;
    }


    /**
     * サーバ証明書を検証するKeyStoreをByte配列として取得する。
     * @param clientKeyStore    クライアント証明書を含むKeyStore
     * @param clientKeyAlias    クライアント証明書のAlias
     * @param clientKeyPassword クライアント証明書のパスワード
     * @param storeType         出力するKeyStoreの形式
     * @return サーバ証明書を検証クライアント証明書のみを含むKeyStore
     * @throws java.io.IOException
     * @throws java.security.GeneralSecurityException
     */
    public static byte[] extractKeyStoreToByteArray(KeyStore clientKeyStore, String clientKeyAlias, String clientKeyPassword, KeyStoreTypes storeType) throws IOException, GeneralSecurityException {
        KeyStore keyStore = extractKeyStore(clientKeyStore, clientKeyAlias, clientKeyPassword, storeType);
        if (keyStore == null) {
            return null;
        }
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream();) {
            // The bytes are the store protected by clientKeyPassword, so whoever reads them must
            // open them with that password.
            keyStore.store(stream, clientKeyPassword.toCharArray());
            return stream.toByteArray();
        }
    }
}
