#!/usr/bin/env bash
# Does what Maven cannot for an Android app: puts each AAR's classes on the class path
# (target/classes), compiles the manifest, res/ and assets/ with Debian's aapt into a resource apk,
# compiles the R classes the libraries look up at run time, checks that the committed R.java's ids
# equal aapt's, and writes Robolectric's test_config.properties.
# Needs Debian packages: aapt android-framework-res unzip.  Usage: android-prep.sh BASEDIR TARGETDIR
set -euo pipefail
B=$1; T=$2; PKG=com.app.dialclock
FW=/usr/share/android-framework-res/framework-res.apk
A=$T/aar; GEN=$T/generated-r; OUT=$T/classes
rm -rf "$A" "$GEN"; mkdir -p "$A" "$GEN" "$OUT"
S=(); P=()
for f in "$T"/aar-files/*.aar; do
  d=$A/$(basename "$f" .aar); mkdir -p "$d"
  unzip -qo "$f" classes.jar 'libs/*.jar' R.txt 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || [ $? = 11 ]  # 11: some names absent
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -x META-INF/MANIFEST.MF -d "$OUT" 2>/dev/null || [ $? = 11 ]; fi  # 11: nothing but the manifest inside
  done
  if [ -d "$d/res" ]; then S+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
# Debian's aapt (Android 10) knows neither the <id/> shorthand nor API 31's android:lStar
grep -rlZ '<id ' "$A"/*/res | xargs -0r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
grep -rlZ '"android:lStar"' "$A"/*/res | xargs -0r sed -i '/<attr name="android:lStar"\/>/d'
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${S[@]}" \
  -A "$B/src/main/assets" -I "$FW" --extra-packages "$(IFS=:; echo "${P[*]}")" -J "$GEN" -F "$T/resources.ap_"
# the app's own R is the committed one: compile the libraries' R classes only, and check the ids
javac -nowarn -encoding UTF-8 -d "$OUT" $(find "$GEN" -name R.java ! -path "*/com/app/dialclock/*")
python3 - "$B/src/main/java/com/app/dialclock/R.java" "$GEN/com/app/dialclock/R.java" <<'PY'
import re, sys
def ids(p):
    out, cls = {}, None
    for line in open(p):
        m = re.search(r'class (\w+)', line)
        if m: cls = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+)', line)
        if m: out[f"{cls}.{m.group(1)}"] = int(m.group(2), 16)
    return out
committed, generated = ids(sys.argv[1]), ids(sys.argv[2])
bad = [(k, hex(v), hex(generated.get(k, -1))) for k, v in committed.items() if generated.get(k) != v]
if bad:
    print("R.java MISMATCH:", bad); sys.exit(1)
PY
mkdir -p "$OUT/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$B/src/main/AndroidManifest.xml" "$T/resources.ap_" "$PKG" > "$OUT/com/android/tools/test_config.properties"
