#!/bin/sh
# Starts the DorsaVo HTTP server on this machine's loopback.
#   ./http-server.sh [home directory] [port] [remote item space URL, e.g. https://127.0.0.1:37412/]
# The home directory (default /tmp/dorsavo-http-home) is copied from http-home/ on first start,
# with a key store, trust store and password files made by keytool; the metadata database is
# made from http-home/data/default/meta-data.json. BUILD_DIR names the Maven build folder.
set -e
cd "$(dirname "$0")"
HOME_DIR=${1:-/tmp/dorsavo-http-home}
PORT=${2:-8080}
BUILD_DIR=${BUILD_DIR:-target}
if [ ! -d "$HOME_DIR" ]; then
  cp -r http-home "$HOME_DIR"
fi
if [ ! -f "$HOME_DIR/key-store/.keystore.p12" ]; then
  (
    cd "$HOME_DIR"
    mkdir -p key-store key-store-password trust-store trust-store-password meta-data-password/default
    PW=$(head -c 18 /dev/urandom | base64)
    printf '%s\r\n' "$PW" > key-store-password/.keystore.p12.password
    printf '%s\r\n' "$(head -c 18 /dev/urandom | base64)" > meta-data-password/default/meta-data.password
    printf '\r\n' > trust-store-password/cacerts.password
    keytool -genkeypair -alias mykey -keyalg RSA -keysize 2048 -dname CN=localhost -validity 3650 \
      -storetype PKCS12 -keystore key-store/.keystore.p12 -storepass "$PW" -keypass "$PW"
    keytool -exportcert -rfc -alias mykey -keystore key-store/.keystore.p12 -storepass "$PW" \
      -file trust-store/infdbroot.pem
  )
fi
mvn -q -Dbuild.dir="$BUILD_DIR" compile dependency:build-classpath -Dmdep.outputFile="$BUILD_DIR/cp.txt"
exec java -cp "$BUILD_DIR/classes:$(cat "$BUILD_DIR/cp.txt")" com.dorsavo.remote.DorsaVoHttpServerLauncher \
  "$HOME_DIR" "http://127.0.0.1:$PORT" ${3:+"$3"}
