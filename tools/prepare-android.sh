#!/bin/sh
# Build step for the Android modules (run by Maven from a module's folder, after copy-dependencies):
# unpacks the AARs, puts their classes on the class path (target/classes), and, where the module has
# a manifest, has Debian's aapt make R.java and the resources apk, and tells Robolectric where they are.
set -e
PKG="$1"
T=target
mkdir -p $T/aars $T/classes
for aar in $T/aar-files/*.aar; do
  [ -e "$aar" ] || continue
  d=$T/aars/$(basename "$aar" .aar)
  [ -d "$d" ] && continue
  unzip -qo "$aar" -d "$d"
  # Debian's aapt (API 29) rejects three forms these libraries use.
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$d/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  fi
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -d $T/classes -x 'META-INF/*'
  done
done
[ -f src/main/AndroidManifest.xml ] || exit 0
RES="-S src/main/res"
PKGS=""
for d in $T/aars/*/; do
  if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
    RES="$RES -S ${d}res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    PKGS="$PKGS${PKGS:+:}$p"
  fi
done
rm -rf $T/generated-sources/r $T/generated-sources/r-app
mkdir -p $T/generated-sources/r $T/generated-sources/r-app
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  -F $T/resources.ap_ --extra-packages "$PKGS"
# The app's own R apart, so that kotlinc reads only that one.
APPR=$(echo "$PKG" | tr . /)
mkdir -p $T/generated-sources/r-app/$APPR
mv $T/generated-sources/r/$APPR/R.java $T/generated-sources/r-app/$APPR/R.java
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=$PKG
PROPS
