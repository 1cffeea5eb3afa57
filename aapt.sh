#!/bin/bash
# Run by Maven (exec-maven-plugin) after maven-dependency-plugin copied every AAR to target/aars/:
#  1. unzips each AAR, and its classes.jar and libs/*.jar into target/classes (the compile and test class paths)
#  2. Debian's aapt (v1): src/main/res and every AAR's res -> target/resources.apk and R.java for each package
#  3. writes com/android/tools/test_config.properties, which points Robolectric at that APK and the manifest
set -euo pipefail
T="$PWD/target"; FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes/com/android/tools" "$T/generated-sources/r"
pkg_of() { grep -o 'package="[^"]*"' "$1" | head -1 | cut -d'"' -f2; }
res=(); pkgs=()
for a in "$T"/aars/*.aar; do
  d="${a%.aar}"; rm -rf "$d"; unzip -qo "$a" -d "$d"; rm "$a"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -d "$d/res" ]; then  # aapt v1 does not know aapt2's <id name=".."/> shorthand
    find "$d/res" -path "*/values*" -name "*.xml" -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(pkg_of "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -I "$FW" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J "$T/generated-sources/r" -F "$T/resources.apk"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$T/resources.apk" "$PWD/src/main/AndroidManifest.xml" "$(pkg_of src/main/AndroidManifest.xml)" \
  > "$T/classes/com/android/tools/test_config.properties"
