#!/usr/bin/env bash
# Unpacks the support-library aars, makes R for the app and the libraries with Debian's aapt,
# and writes the test config through which Robolectric finds the packed resources.
# Usage: aapt.sh <build dir> <generated sources dir>
set -euo pipefail
build=$1
gen=$2
root=$(cd "$(dirname "$0")/../.." && pwd)
mkdir -p "$build/exploded" "$build/classes" "$gen" "$build/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$build"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$build/exploded/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$build/classes"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
# Test-only aars (Robolectric's androidx.test) bring classes alone.
for aar in "$build"/test-aars/*.aar; do
  unzip -q -o -p "$aar" classes.jar > "$build/test.jar" && unzip -q -o "$build/test.jar" -d "$build/test-classes"
done
manifest="$root/src/main/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$manifest" -S "$root/src/main/res" "${res_args[@]}" \
  -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$build/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$build/resources.ap_
android_merged_manifest=$manifest
android_custom_package=com.brameto.lagufiveminutesoffline
PROPS
