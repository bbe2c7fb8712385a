#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied and runs Debian's aapt over the app's and their resources.
# usage: aar-prep.sh <target-dir> <src/main>
set -euo pipefail
T=$1; MAIN=$2; MANIFEST=$MAIN/AndroidManifest.xml
FW=/usr/share/android-framework-res/framework-res.apk
UNP=$T/aar-unpacked; CLS=$T/classes; GEN=$T/generated-sources/r
# unzip exits 11 when an -x pattern matched nothing
uz() { unzip -qo "$@" || [ $? -eq 11 ]; }
classes_into() {
  if [ -f "$1/classes.jar" ]; then uz "$1/classes.jar" -d "$2" -x 'META-INF/*'; fi
  for j in "$1"/libs/*.jar; do if [ -f "$j" ]; then uz "$j" -d "$2" -x 'META-INF/*'; fi; done
}
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
rm -rf "$UNP" "$GEN"; mkdir -p "$UNP" "$CLS" "$GEN" "$T/test-classes/com/android/tools"
SARGS=(-S "$MAIN/res"); AARGS=(); PKGS=()
if [ -d "$MAIN/assets" ]; then AARGS+=(-A "$MAIN/assets"); fi
for f in "$T"/aar/*.aar; do
  d=$UNP/$(basename "$f" .aar)
  mkdir -p "$d"; unzip -qo "$f" -d "$d"
  classes_into "$d" "$CLS"
  p=$(pkg_of "$d/AndroidManifest.xml")
  if [[ "$p" != androidx.* ]] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then SARGS+=(-S "$d/res"); fi
  if [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ]; then AARGS+=(-A "$d/assets"); fi
  if [ -s "$d/R.txt" ]; then PKGS+=("$p"); fi
done
# AARs only on the test class path (androidx.test:monitor, ...)
for f in "$T"/aar-all/*.aar; do
  if [ -e "$T/aar/$(basename "$f")" ]; then continue; fi
  d=$UNP/test-$(basename "$f" .aar)
  mkdir -p "$d"; unzip -qo "$f" -d "$d"
  classes_into "$d" "$T/test-classes"
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FW" "${SARGS[@]}" "${AARGS[@]}" \
     -J "$GEN" --extra-packages "$EXTRA" -F "$T/resources.ap_"
# Robolectric finds the packaged resources through this file on the test class path
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$MANIFEST
android_custom_package=$(pkg_of "$MANIFEST")
P
