#!/usr/bin/env bash
# Android steps that Maven lacks, run before kapt and kotlinc:
#  - unzips every AAR copied to target/aar-files into target/aar/<name>/ and flattens their classes.jar and
#    libs/*.jar into target/classes (main AARs) or target/test-classes (test-only AARs);
#  - compiles src/main/res with the main AARs' res/ through Debian's aapt (v1) against framework-res.apk into
#    R.java for the app and every library package (target/generated-sources/r) and target/app-res.apk;
#  - writes the test_config.properties through which Robolectric loads that manifest and resource table.
# usage: android.sh PROJECT_DIR
set -euo pipefail
P="$1"; T="$P/target"; FW=/usr/share/android-framework-res/framework-res.apk
GEN="$T/generated-sources/r"; WORK="$T/aapt-res"
rm -rf "$T/aar" "$GEN" "$WORK"; mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$GEN" "$WORK"
args=(-S "$P/src/main/res"); pkgs=()
for f in $(find "$T/aar-files/test" -name '*.aar' | sort); do
  name=$(basename "$f" .aar); d="$T/aar/$name"
  mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  out="$T/test-classes"
  if [ -f "$T/aar-files/main/$name.aar" ]; then
    out="$T/classes"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then cp -r "$d/res" "$WORK/$name"; args+=(-S "$WORK/$name"); fi
    if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$out" -x 'META-INF/MANIFEST.MF'
  done
done
# aapt v1 knows <item type="id" name="x"/> but not the shorthand <id name="x"/>
grep -rl '<id name=' "$WORK" | while read -r f; do sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$f"; done || true
# Debian's framework-res.apk is Android 10: it lacks android:lStar (API 31), which androidx.core uses
grep -rl 'android:lStar' "$WORK" | while read -r f; do sed -i '/<attr name="android:lStar"\/>/d; s/ android:lStar="[^"]*"//g' "$f"; done || true
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$P/src/main/AndroidManifest.xml" -I "$FW" \
  "${args[@]}" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" -J "$GEN" -F "$T/app-res.apk"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_resource_apk=$T/app-res.apk
android_custom_package=com.garnoza.shervintv
PROPS
