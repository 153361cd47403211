#!/bin/bash
# Rebuilds the two plain stand-in APKs with aapt (run from anywhere):
#  - the plugin: stubs/plugin/AndroidManifest.xml + an empty classes.dex, signed -> src/main/assets/plugin-minecraft.apk
#  - the game:   stubs/game/AndroidManifest.xml and res/ (no code)        -> stubs/game/minecraftpe.apk
set -e
ROOT="$(cd "$(dirname "$0")/../.." && pwd)"
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
cd "$ROOT"

mkdir -p src/main/assets
aapt package -f -M stubs/plugin/AndroidManifest.xml -I "$FRAMEWORK" -F src/main/assets/plugin-minecraft.apk

# An empty but valid classes.dex (header and map list only), so the plugin loads as a dex as
# PluginHelper.installPlugin expects.
WORK="$(mktemp -d)"
python3 - "$WORK/classes.dex" <<'PY'
import hashlib, struct, sys, zlib
header_size, map_size = 0x70, 4 + 2 * 12
file_size = header_size + map_size
map_list = struct.pack("<I", 2) + struct.pack("<HHII", 0x0000, 0, 1, 0) + struct.pack("<HHII", 0x1000, 0, 1, header_size)
rest = struct.pack("<IIIIII", file_size, header_size, 0x12345678, 0, 0, header_size)
rest += struct.pack("<14I", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, map_size, header_size)
body = rest + map_list
signature = hashlib.sha1(body).digest()
checksum = zlib.adler32(signature + body) & 0xFFFFFFFF
open(sys.argv[1], "wb").write(b"dex\n035\0" + struct.pack("<I", checksum) + signature + body)
PY
(cd "$WORK" && aapt add -f "$ROOT/src/main/assets/plugin-minecraft.apk" classes.dex >/dev/null)
# Signed with a key made for this build (apksigner: APK signature schemes v1 and v2), as Android
# installs only signed APKs.
keytool -genkeypair -keystore "$WORK/stand-in.p12" -storetype PKCS12 -storepass stand-in -alias stand-in \
  -keyalg RSA -keysize 2048 -validity 10000 -dname "CN=Plugin stand-in" >/dev/null 2>&1
apksigner sign --v4-signing-enabled false --ks "$WORK/stand-in.p12" --ks-pass pass:stand-in \
  src/main/assets/plugin-minecraft.apk
rm -rf "$WORK"

aapt package -f -M stubs/game/AndroidManifest.xml -S stubs/game/res -I "$FRAMEWORK" -F stubs/game/minecraftpe.apk
echo "built src/main/assets/plugin-minecraft.apk and stubs/game/minecraftpe.apk"
