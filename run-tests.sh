#!/usr/bin/env bash
# The README's commands. Installs Debian's aapt and android-framework-res when missing, makes the TLS
# fixture (stubs/setup-tls.sh), then runs Maven: `./run-tests.sh` builds and runs the tests,
# `./run-tests.sh test -Dtest=StartApp` starts the app (see README).
set -euo pipefail
cd "$(dirname "$0")"
command -v aapt2 >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] \
  || { apt-get update -qq && apt-get install -y -qq aapt android-framework-res; }
stubs/setup-tls.sh .tls
mvn -B "${@:-test}"
