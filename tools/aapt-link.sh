#!/usr/bin/env bash
# Links the app's resources with those of the Android libraries (AARs) the build unpacked, the way
# the Android build would: makes R for the app and for each library package, and the resource
# package Robolectric loads. Also puts each AAR's classes on the class path the build uses.
# Called by Maven (pom.xml, phase generate-sources) with the build directory as its argument.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
aars=$target/aars
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

# Unpack each AAR once (the rewrites below change its res/)
for aar in "$target"/aar-files/*.aar "$target"/test-aar-files/*.aar; do
  [ -f "$aar" ] || continue
  # the tests' copy of an AAR the app has too
  case $aar in */test-aar-files/*) [ -f "$target/aar-files/$(basename "$aar")" ] && continue ;; esac
  dest=$(dirname "$aar" | sed 's#-files$#s#')/$(basename "$aar" .aar)
  [ -d "$dest" ] || { mkdir -p "$dest" && unzip -qo "$aar" -d "$dest"; }
done

res_args=()
packages=()
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/generated-sources/aapt"
for dir in "$aars"/*/; do
  dir=${dir%/}
  # aapt2-only syntax in the libraries' res/ that Debian's aapt does not read
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    [ -f "$dir/res/values/values.xml" ] && sed -i -E 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' "$dir/res/values/values.xml"
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -f "$dir/AndroidManifest.xml" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  [ -f "$dir/classes.jar" ] && (cd "$target/classes" && unzip -qo "$dir/classes.jar" -x 'META-INF/*' >/dev/null 2>&1)
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && unzip -qo "$jar" -x 'META-INF/*' >/dev/null 2>&1)
  done
done
# AARs that only the tests bring (androidx.test)
for dir in "$target"/test-aars/*/; do
  dir=${dir%/}
  [ -f "$dir/classes.jar" ] && (cd "$target/test-aar-classes" && unzip -qo "$dir/classes.jar" -x 'META-INF/*' >/dev/null 2>&1)
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" -I "$framework" -J "$target/generated-sources/aapt" \
  --custom-package com.velsarel.android.app.gpxviewer --extra-packages "$extra" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.velsarel.android.app.gpxviewer
PROPS
