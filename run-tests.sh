#!/usr/bin/env bash
# The README's commands. Installs Debian's aapt and android-framework-res when missing, makes the TLS
# fixture (stubs/setup-tls.sh), starts the stand-in broker servers (stubs/server) on 127.0.0.1:443, then
# runs Maven: `./run-tests.sh` builds and runs the tests, `./run-tests.sh test -Dtest=StartApp` starts
# the app (see README). The stand-in is stopped when Maven ends.
set -euo pipefail
cd "$(dirname "$0")"
command -v aapt2 >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] \
  || { apt-get update -qq && apt-get install -y -qq aapt android-framework-res; }
stubs/setup-tls.sh .tls
mkdir -p .tls/stand-in
javac -d .tls/stand-in stubs/server/*.java
java -cp .tls/stand-in StandIn .tls/server.p12 changeit 443 stubs/server/data.xml > .tls/stand-in.log 2>&1 &
STANDIN=$!
trap 'kill $STANDIN 2>/dev/null || true' EXIT
for _ in $(seq 1 60); do
  grep -q listening .tls/stand-in.log && break
  kill -0 $STANDIN 2>/dev/null || { cat .tls/stand-in.log; exit 1; }
  sleep 0.5
done
mvn -B "${@:-test}"
