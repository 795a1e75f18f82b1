#!/bin/sh
# Makes the TLS fixture that points the app's fixed hosts at the stand-in on this machine:
# the stand-in's keystore (its certificate names every host), the truststore the app's JVM trusts,
# and a hosts file mapping the hosts to 127.0.0.1.   Usage: stubs/setup-tls.sh [DIR]  (default .tls)
set -eu
DIR=${1:-"$(dirname "$0")/../.tls"}
HOSTS="www.platform.example www.trading-server.example broker.example www.broker.example www.rates-service.example"
mkdir -p "$DIR"
cd "$DIR"
PASS=changeit
if [ ! -f server.p12 ]; then
  SAN=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=www.platform.example" \
    -ext "SAN=${SAN}dns:localhost,ip:127.0.0.1" \
    -keystore server.p12 -storetype PKCS12 -storepass "$PASS" -keypass "$PASS" 2>/dev/null
  rm -f server.crt truststore.p12
fi
if [ ! -f truststore.p12 ]; then
  keytool -exportcert -rfc -alias server -keystore server.p12 -storetype PKCS12 -storepass "$PASS" -file server.crt 2>/dev/null
  keytool -importcert -noprompt -alias stand-in -file server.crt -keystore truststore.p12 -storetype PKCS12 -storepass "$PASS" 2>/dev/null
fi
printf '127.0.0.1 %s\n127.0.0.1 localhost\n::1 localhost\n' "$HOSTS" > hosts
