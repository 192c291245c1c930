#!/usr/bin/env bash
# Points a JVM at the stand-ins of stubs/ by settings only: a self-signed certificate for the hosts
# the app's code names, a trust store holding it, and a hosts file mapping those hosts to this
# machine (release stand-in on 127.0.0.1, weather stand-in on 127.0.0.2).
# Used through -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore.  Usage: tls.sh OUTDIR
set -euo pipefail
D="${1:?out dir}"
mkdir -p "$D"
if [ ! -f "$D/truststore.p12" ]; then
  rm -f "$D/server.p12" "$D/server.crt"
  keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stubs" \
    -ext "SAN=dns:api.github.com,dns:github.com,dns:objects.githubusercontent.com,dns:api.open-meteo.com,dns:localhost" \
    -keystore "$D/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias stubs -keystore "$D/server.p12" -storepass changeit -rfc -file "$D/server.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -alias stubs -file "$D/server.crt" \
    -keystore "$D/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
printf '%s\n' '127.0.0.1 api.github.com github.com objects.githubusercontent.com localhost' \
  '127.0.0.2 api.open-meteo.com' '::1 localhost' > "$D/hosts"
