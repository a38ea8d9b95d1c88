#!/bin/sh
# Maven runs this before compiling: it unpacks the AARs that copy-dependencies left in
# target/aar (their classes into target/classes), links the app's, Capacitor's and the AARs'
# resources and assets with Debian's aapt into target/resources.ap_, with the libraries' R classes
# in target/gen, and tells Robolectric where the manifest and the linked resources are.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
res="-S src/main/res -S $cap/res"
pkgs=com.getcapacitor.android
for aar in target/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d target/classes
  # Debian's aapt (v1, framework API 29) reads neither <id name=""/> nor android:lStar.
  if [ -f "$d/res/values/values.xml" ]; then
    sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|' -e '/<attr name="android:lStar"\/>/d' "$d/res/values/values.xml"
  fi
  [ -d "$d/res" ] && res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
rm -rf target/gen && mkdir -p target/gen target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -A $cap/assets -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/gen -F target/resources.ap_ --extra-packages "$pkgs"
# The committed R.java is the app's R.
rm target/gen/com/solvivio/wiki/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
