#!/bin/bash
# Stand-in certificates for the server stand-ins (keytool only). Stands for the tax authority's CA,
# its fiscal server certificate and the test client certificate, which cannot be had here.
# Its output is committed; run it again only to make new ones (from the project root):
#   bash stubs/server/make-certs.sh
# Writes:
#   src/main/assets/sigov-ca2.xcert.crt  the stand-in CA (PEM), the only CA the app trusts for FURS
#   src/main/assets/testcert.p12         test client cert, OU=10217177, password TEST_CERT_PASSWORD
#   stubs/server/ca.crt                  the same CA: trust for client certs (FURS) and for clients
#   stubs/server/server.p12              key + cert for localhost / 127.0.0.1 (FURS and Dropbox)
#   stubs/server/account-cert.p12        a firm's client cert (OU=87654321) served by the
#                                        certificate download of the server API (see data.json)
set -euo pipefail
cd "$(dirname "$0")/../.."
OUT=stubs/server
ASSETS=src/main/assets
TMP=$(mktemp -d)
trap 'rm -rf "$TMP"' EXIT
DAYS=7300
# A fixed start, so that the committed files are valid whatever the clock of the machine that made them.
START="2024/01/01 00:00:00"
CAPASS=stand-in-ca
SRVPASS=stubpass
# Older PKCS12 algorithms, so that every Android version reads the files.
KT="keytool -J-Dkeystore.pkcs12.legacy"
mkdir -p "$ASSETS"

# 1. CA
$KT -genkeypair -keystore "$TMP/ca.p12" -storetype PKCS12 -storepass $CAPASS -alias ca \
    -keyalg RSA -keysize 2048 -validity $DAYS -startdate "$START" -dname "CN=Stand-in Tax CA,O=Stand-in,C=SI" \
    -ext bc:c -ext ku:c=keyCertSign,cRLSign
$KT -exportcert -rfc -keystore "$TMP/ca.p12" -storepass $CAPASS -alias ca -file "$OUT/ca.crt"
cp "$OUT/ca.crt" "$ASSETS/sigov-ca2.xcert.crt"

# issue <keystore> <password> <alias> <dname> <gencert extensions...>: key pair, signed by the CA,
# with the CA cert in the same keystore (alias TaxCA) so that the chain imports.
issue() {
    local ks=$1 pw=$2 alias=$3 dname=$4; shift 4
    rm -f "$ks"
    $KT -genkeypair -keystore "$ks" -storetype PKCS12 -storepass "$pw" -alias "$alias" \
        -keyalg RSA -keysize 2048 -validity $DAYS -startdate "$START" -dname "$dname"
    $KT -certreq -keystore "$ks" -storepass "$pw" -alias "$alias" -file "$TMP/req.csr"
    $KT -gencert -rfc -keystore "$TMP/ca.p12" -storepass $CAPASS -alias ca -validity $DAYS -startdate "$START" \
        -infile "$TMP/req.csr" -outfile "$TMP/signed.crt" "$@"
    $KT -importcert -noprompt -keystore "$ks" -storepass "$pw" -alias TaxCA -file "$OUT/ca.crt"
    $KT -importcert -noprompt -keystore "$ks" -storepass "$pw" -alias "$alias" -file "$TMP/signed.crt"
}

# 2. fiscal server / Dropbox stand-in certificate for the loopback names
issue "$OUT/server.p12" $SRVPASS server "CN=localhost,O=Stand-in,C=SI" \
    -ext san=dns:localhost,ip:127.0.0.1 -ext eku=serverAuth -ext ku=digitalSignature,keyEncipherment

# 3. test client certificate (ApplicationMy.getCertPassword(true); CertTools.extractTaxId reads OU)
issue "$ASSETS/testcert.p12" TEST_CERT_PASSWORD testcert "CN=Testna blagajna,OU=10217177,O=Stand-in,C=SI" \
    -ext eku=clientAuth -ext ku=digitalSignature,keyEncipherment

# 4. the account's uploaded certificate (password in data.json)
issue "$OUT/account-cert.p12" geslo-potrdila firma "CN=Primer d.o.o.,OU=87654321,O=Stand-in,C=SI" \
    -ext eku=clientAuth -ext ku=digitalSignature,keyEncipherment

ls -l "$OUT"/*.p12 "$OUT/ca.crt" "$ASSETS"
