#!/usr/bin/env bash
# Stand-in for the smart card and its PKCS#11 driver: a SoftHSM2 token with one RSA key and a
# self-signed certificate whose subject carries a TC Kimlik No in SERIALNUMBER. Run as root.
# Running it again replaces the token with a new one.
set -euo pipefail
LIB=/usr/lib/softhsm/libsofthsm2.so
LABEL=esign
PIN=123456
if [ ! -f "$LIB" ]; then
  apt-get update -q && apt-get install -y -q softhsm2
fi
softhsm2-util --delete-token --token "$LABEL" >/dev/null 2>&1 || true
softhsm2-util --init-token --free --label "$LABEL" --pin "$PIN" --so-pin 87654321
cfg=$(mktemp)
printf 'name = SoftHSM\nlibrary = %s\nslotListIndex = 0\n' "$LIB" > "$cfg"
keytool -genkeypair -keystore NONE -storetype PKCS11 -providerClass sun.security.pkcs11.SunPKCS11 \
  -providerArg "$cfg" -storepass "$PIN" -alias esign -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "SERIALNUMBER=12345678901, CN=Deneme Kullanici, C=TR"
rm -f "$cfg"
ln -sf "$LIB" /usr/local/lib/opensc-pkcs11.so
echo "Kart hazır: token '$LABEL', PIN $PIN, sürücü /usr/local/lib/opensc-pkcs11.so"
