#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to target/aar and
# target/test-aar, puts their classes into target/classes and target/test-classes, makes R and the
# resource apk with aapt, and points Robolectric at that apk and the manifest.
set -e
shopt -s nullglob
cd "$(dirname "$0")"

# unpack AAR CLASSES_DIR: unpacks the AAR into its own folder, left in $dir, and its classes into CLASSES_DIR
unpack() {
  dir=${1%.aar}
  rm -rf "$dir"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    unzip -qo "$jar" -d "$2" -x 'META-INF/*'
  done
}

res=''
packages=''
for aar in target/aar/*.aar; do
  unpack "$aar" target/classes
  if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
for aar in target/test-aar/*.aar; do
  unpack "$aar" target/test-classes
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  --extra-packages "${packages#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
mkdir -p target/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > target/test-classes/com/android/tools/test_config.properties
