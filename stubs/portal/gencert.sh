#!/bin/sh
# Makes the stand-in portal's TLS material under a target directory (never committed): a self-signed certificate
# cert.pem + key.pem whose subjectAltName lists every host of stubs/portal/hosts and IP 127.0.0.1, and a Java
# truststore truststore.p12 (PKCS12, password "changeit") holding that certificate.
# Usage: sh stubs/portal/gencert.sh target/portal
set -e
dir=${1:?usage: gencert.sh <target dir>}
hosts=$(dirname "$0")/hosts
mkdir -p "$dir"
san=$(grep -v '^#' "$hosts" | awk 'NF >= 2 { printf "DNS:%s,", $2 }')IP:127.0.0.1
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=portal stand-in" \
    -addext "subjectAltName=$san" -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
rm -f "$dir/truststore.p12"
keytool -importcert -noprompt -alias portal -file "$dir/cert.pem" -keystore "$dir/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null
