#!/usr/bin/env bash
# Makes the key stores used by the tests, the example and the stand-in signature server (test data,
# not real keys). Run from stubs/; the files it writes are committed beside it.
#   client.p12 / client.jks  the client's key and certificate (alias "client")
#   truststore.jks           the server's certificate, which the client trusts (alias "server")
#   server.p12               the server's key (alias "server", CN=localhost) and the client's certificate
# Every password is "changeit".
set -eu
cd "$(dirname "$0")"
pw=changeit
rm -f client.p12 client.jks truststore.jks server.p12 client.cer server.cer
keytool -genkeypair -alias client -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=signature-client" \
  -storetype PKCS12 -keystore client.p12 -storepass $pw -keypass $pw
keytool -importkeystore -srckeystore client.p12 -srcstoretype PKCS12 -srcstorepass $pw \
  -destkeystore client.jks -deststoretype JKS -deststorepass $pw -destkeypass $pw
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=localhost" -ext san=dns:localhost \
  -storetype PKCS12 -keystore server.p12 -storepass $pw -keypass $pw
keytool -exportcert -alias client -keystore client.p12 -storepass $pw -file client.cer
keytool -exportcert -alias server -keystore server.p12 -storepass $pw -file server.cer
keytool -importcert -noprompt -alias client -file client.cer -storetype PKCS12 -keystore server.p12 -storepass $pw
keytool -importcert -noprompt -alias server -file server.cer -storetype JKS -keystore truststore.jks -storepass $pw
rm -f client.cer server.cer
