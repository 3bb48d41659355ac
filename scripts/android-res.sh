#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks the AARs that Maven copied (their classes go on the
# class path through target/classes), then compiles the app's, Capacitor's and the AARs' resources
# with Debian's aapt into the resource apk that Robolectric loads and the R classes that Capacitor
# and androidx read; the app's own R.java is checked in.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
CAP=$PWD/node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=() packages=()
for aar in "$T"/aars/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d "$T/classes"
  for jar in "$dir"/libs/*.jar; do [[ -f $jar ]] && unzip -qo "$jar" -d "$T/classes"; done
  if [[ -d $dir/res ]]; then
    # Debian's aapt does not know aapt2's <id name="x"/> shorthand, nor android:lStar (API 31),
    # which a local attr replaces under the same R field name.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [[ -s $dir/R.txt ]]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$CAP/res" "${res[@]}" \
  -A "$CAP/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$T/resources.ap_" -J "$T/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$extra"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$CAP/assets
android_custom_package=com.talvora.remote
PROPS
