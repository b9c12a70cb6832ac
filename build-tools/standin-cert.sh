#!/usr/bin/env bash
# Makes what the tests need to reach the stand-in server (stubs/standin/server.py) under the real host names:
# a self-signed certificate for all of them (cert.pem, key.pem), a PKCS12 trust store holding it (truststore.p12,
# password "standin") and a hosts file for -Djdk.net.hosts.file mapping the names to one loopback address,
# all in TARGET/standin. The address follows the project folder, so builds in different folders do not clash.
# usage: standin-cert.sh TARGET
set -euo pipefail
D="$1/standin"; mkdir -p "$D"
[ -f "$D/truststore.p12" ] && [ -f "$D/hosts" ] && exit 0
HOSTS="namakade.com farsiplex.com www.parsatv.com parsatv.com iptv-org.github.io update.garnoza.com"
SAN=$(printf 'DNS:%s,' $HOSTS); SAN=${SAN%,}
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=stand-in" -addext "subjectAltName=$SAN" \
  -keyout "$D/key.pem" -out "$D/cert.pem" 2>/dev/null
rm -f "$D/truststore.p12"
keytool -importcert -noprompt -alias standin -file "$D/cert.pem" -keystore "$D/truststore.p12" -storetype PKCS12 \
  -storepass standin >/dev/null 2>&1
N=$(( $(printf '%s' "$(cd "$1/.." && pwd)" | cksum | cut -d' ' -f1) % 250 + 2 ))
printf '127.0.%s.1 %s\n' "$N" "$HOSTS" > "$D/hosts"
