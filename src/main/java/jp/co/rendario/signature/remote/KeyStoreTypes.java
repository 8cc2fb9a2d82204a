/*
 * Keystore formats whose constant names serve as KeyStore.getInstance type strings.
 */
package jp.co.rendario.signature.remote;

/**
 * KeyStoreの種類を定義する列挙型。
 */
public enum KeyStoreTypes {
    JKS,
    PKCS12
}
