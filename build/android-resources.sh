#!/bin/bash
# Puts the AAR dependencies on the class path and generates R with aapt.
# Maven copies the AARs to target/aars; each is unpacked into target/aars-unpacked, its classes go
# straight into target/classes, and aapt links the app's resources with the AARs' resources into
# target/resources.ap_ (read by Robolectric) and the R classes of the app and of each library package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aars-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aars-unpacked" "$T/classes" "$T/generated-sources/r"
args=()
packages=()
for aar in "$T"/aars/*.aar; do
  dir="$T/aars-unpacked/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 does not take <id name="x"/> in values files
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
[ -d src/main/assets ] && args+=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" -I "$FRAMEWORK" --extra-packages "$extra"
