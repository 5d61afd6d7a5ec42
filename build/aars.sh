#!/usr/bin/env bash
# Joins the unpacked AARs to the build: their classes.jar (and libs/*.jar) into the class output,
# and R for the app and every AAR package from Debian's aapt, plus the resource package and the
# test_config.properties through which Robolectric finds the app.
set -euo pipefail
out=$1
base=$(cd "$(dirname "$0")/.." && pwd)
classes=$out/classes
mkdir -p "$classes" "$out/generated-sources/r" "$out/generated-test-resources/com/android/tools"
res_args=()
packages=()
for file in "$out"/aar-files/*.aar; do
  aar=$out/aars/$(basename "$file" .aar)/
  [ -d "$aar" ] || { mkdir -p "$aar" && unzip -qo "$file" -d "$aar"; }
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && (cd "$classes" && unzip -qo "$jar")
  done
  if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
    res_args+=(-S "$aar"res)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)")
  fi
done
# AARs that only the tests use (Robolectric's androidx.test monitor) go on surefire's class path.
mkdir -p "$out/test-aar-classes"
for file in "$out"/aar-test-files/*.aar; do
  [ -f "$out/aar-files/$(basename "$file")" ] && continue
  unzip -p "$file" classes.jar > "$out/test-aar.jar" && (cd "$out/test-aar-classes" && unzip -qo "$out/test-aar.jar")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -J "$out/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
cat > "$out/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=de.evlavik.android
PROPS
