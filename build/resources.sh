#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: links the app's, Capacitor's and the androidx
# AARs' resources with Debian's aapt into one resource APK (assets inside), generates R for the
# library packages, puts the AARs' classes on the class paths, unpacks the torrent native, and
# tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar/unpacked" "$T/generated-sources/aapt" "$T/assets"
mkdir -p "$T/aar/unpacked" "$T/generated-sources/aapt" "$T/assets" "$T/classes" "$T/test-classes/com/android/tools"

unpack() { # unpack AAR_DIR CLASSES_DIR -> the AAR's folder
  local d=$T/aar/unpacked/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
  done
  echo "$d"
}

res=() packages=com.getcapacitor.android
for aar in "$T"/aar/main/*.aar; do
  d=$(unpack "$aar" "$T/classes")
  if [ -d "$d/res" ]; then
    # aapt1 rejects the short <id name=...> form that lifecycle and savedstate use.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
for aar in "$T"/aar/test/*.aar; do unpack "$aar" "$T/aar/test-classes" > /dev/null; done

for assets in src/main/assets "$CAP/assets"; do
  if [ -d "$assets" ]; then cp -r "$assets"/. "$T/assets"; fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S "$CAP/res" "${res[@]}" \
  -A "$T/assets" -J "$T/generated-sources/aapt" -F "$T/resources.ap_" --extra-packages "$packages"
# Both are tracked sources; viewpager's classes never read its R.
rm -f "$T/generated-sources/aapt/com/fenrolio/app/R.java" "$T/generated-sources/aapt/androidx/viewpager/R.java"

unzip -qjo "$T"/native/libtorrent4j-linux-*.jar 'lib/x86_64/*' -d "$T/native"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.fenrolio.app
PROPS
