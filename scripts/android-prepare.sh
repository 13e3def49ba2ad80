#!/usr/bin/env bash
# Does the Android build steps Maven has no plugin for: unpacks the copied AARs' classes into
# target/classes (main) and target/test-classes (test), runs aapt once to make R for the app and
# for every AAR with resources, and writes the test_config.properties Robolectric reads.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target="$root/target"
gen="$target/generated-sources/r"
work="$target/aar-work"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$gen" "$work"

# Unzips an AAR's classes.jar and libs/*.jar into a class folder, keeping META-INF/*.kotlin_module.
unpack() {
  local aar=$1 out=$2 dir="$work/jars/$(basename "$1" .aar)"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' -d "$dir" 2>/dev/null || [ $? -eq 11 ]
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qo "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' 2>/dev/null || [ $? -eq 11 ]; }
  done
  return 0
}

resdirs=()
packages=()
for aar in "$target"/aar/main/*.aar; do
  unpack "$aar" "$target/classes"
  name=$(basename "$aar" .aar)
  res="$work/res/$name"
  rm -rf "$res" && mkdir -p "$res"
  unzip -qo "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$res" 2>/dev/null || [ $? -eq 11 ]
  if [ -s "$res/R.txt" ] && [ -d "$res/res" ]; then
    # aapt v1 reads <id name="x"/> as an empty resource and knows no android:lStar (API 31).
    find "$res/res" -name '*.xml' -print0 | xargs -0 sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#android:lStar="[^"]*"##g' \
      -e '/<attr name="android:lStar"\s*\/>/d'
    resdirs+=(-S "$res/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$res/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$target"/aar/test/*.aar; do
  [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

# framework-res is API 29, which has no "camera" service type (API 30): aapt reads a copy without it.
sed 's#android:foregroundServiceType="camera"##' "$root/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$work/AndroidManifest.xml" -S "$root/src/main/res" "${resdirs[@]}" \
  -I "$framework" --custom-package com.example --extra-packages "$extra" \
  -J "$gen" -F "$target/resources.ap_"

# androidx.core reads ColorStateListItem_android_lStar; it sits at the index of ColorStateListItem_lStar.
core_r="$gen/androidx/core/R.java"
if [ -f "$core_r" ] && ! grep -q ColorStateListItem_android_lStar "$core_r"; then
  sed -i 's#\(\s*\)public static final int ColorStateListItem_lStar=\([0-9]*\);#&\n\1public static final int ColorStateListItem_android_lStar=\2;#' "$core_r"
fi

mkdir -p "$target/test-classes/com/android/tools" "$target/assets"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=com.example
EOF
