#!/usr/bin/env bash
# Android build step that Maven runs (generate-sources): unpacks each AAR that Maven copied to
# target/aars (classes into target/classes, androidx.test:monitor's into target/test-classes), links
# the app's resources and assets with Capacitor's and each AAR's through Debian's aapt into the
# resource apk that Robolectric reads, and writes every library's R class. The app's own R is
# src/main/java/com/jalberia/app/R.java, so the one aapt writes is dropped.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

res=() pkgs=(com.getcapacitor.android)
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar) d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  out=$T/classes
  [[ $n == monitor-* ]] && out=$T/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $out
  done
  if [ -d "$d/res" ]; then
    # Debian's aapt refuses <id name="x"/> in a values file; <item type="id"> says the same.
    [ -f "$d/res/values/values.xml" ] && sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$d/res/values/values.xml"
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

# aapt can't read android-all 15's resource table; 14's links, and Robolectric runs it at sdk 35.
fw=$T/framework
rm -rf $fw/x && mkdir -p $fw/x
unzip -qo $fw/android-all-14.jar resources.arsc AndroidManifest.xml -d $fw/x
(cd $fw/x && zip -q -0 ../framework.apk resources.arsc AndroidManifest.xml)

aapt package -f --auto-add-overlay --min-sdk-version 23 --target-sdk-version 34 \
  -M src/main/AndroidManifest.xml -S src/main/res -S $CAP/res "${res[@]}" \
  -A src/main/assets -A $CAP/assets -I $fw/framework.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -m -J $T/generated-sources/r -F $T/resources.ap_
rm $T/generated-sources/r/com/jalberia/app/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.jalberia.app
PROPS
