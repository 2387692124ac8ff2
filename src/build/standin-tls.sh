#!/usr/bin/env bash
# usage: standin-tls.sh KEYTOOL OUT_DIR HOST...
#   Makes what the stand-in servers need to be reached as the hosts the app names, on this machine only:
#   OUT_DIR/standin.p12 (a self-signed key pair for the hosts, password "standin"), OUT_DIR/truststore.p12 (its
#   certificate, for javax.net.ssl.trustStore) and OUT_DIR/hosts (each host at 127.0.0.1, for jdk.net.hosts.file).
set -euo pipefail
KEYTOOL=$1 OUT=$2; shift 2
mkdir -p "$OUT"
# Kept while it serves the same hosts; made anew when the host list changes.
hosts=$(for host in "$@"; do echo "127.0.0.1 $host"; done)
[ -f "$OUT/truststore.p12" ] && [ "$(cat "$OUT/hosts" 2>/dev/null)" = "$hosts" ] && exit 0
rm -f "$OUT/standin.p12" "$OUT/truststore.p12" "$OUT/standin.cer"
san=$(printf 'dns:%s,' "$@"); san=${san%,}
"$KEYTOOL" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$1" -ext "SAN=$san" \
  -storetype PKCS12 -keystore "$OUT/standin.p12" -storepass standin -keypass standin
"$KEYTOOL" -exportcert -alias standin -keystore "$OUT/standin.p12" -storepass standin -file "$OUT/standin.cer"
"$KEYTOOL" -importcert -noprompt -alias standin -file "$OUT/standin.cer" -storetype PKCS12 \
  -keystore "$OUT/truststore.p12" -storepass standin
echo "$hosts" > "$OUT/hosts"
