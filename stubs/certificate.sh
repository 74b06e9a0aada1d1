#!/usr/bin/env bash
# Makes the legal-info stand-in's key (stub-key.p12) and the trust store that the app's
# JVM reads (stub-trust.p12), both in target/, once per build directory.
set -euo pipefail
cd "$(dirname "$0")/../target"
[ -f stub-trust.p12 ] && exit 0
keytool -genkeypair -alias legal-info -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=legal-info.example -ext SAN=dns:legal-info.example \
    -storetype PKCS12 -keystore stub-key.p12 -storepass changeit -keypass changeit
keytool -exportcert -alias legal-info -keystore stub-key.p12 -storepass changeit -file stub.cer
keytool -importcert -noprompt -alias legal-info -file stub.cer \
    -storetype PKCS12 -keystore stub-trust.p12 -storepass changeit
