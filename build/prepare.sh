#!/usr/bin/env bash
# Unpacks the AARs and the apklib that maven-dependency-plugin copied to target/aars, puts their
# classes on the class path (target/classes), and runs aapt: R for the app and each library package,
# and the resource file that Robolectric reads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/classes $T/assets $T/generated-sources/r $T/generated-sources/vpi $T/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()
for f in $T/aars/*.aar; do
  n=$(basename "$f" .aar)
  d=$T/aar/$n
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -x 'META-INF/*' -d $T/classes
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qq -o "$j" -x 'META-INF/*' -d $T/classes; done
    [ -d "$d/assets" ] && cp -r "$d/assets/." $T/assets/
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# ViewPagerIndicator comes as an apklib of sources: only CirclePageIndicator and its interface compile.
v=$T/aar/viewpagerindicator
if [ ! -d $v ]; then
  mkdir -p $v && unzip -q -o $T/aars/com.viewpagerindicator.library.apklib -d $v
  mkdir -p $T/generated-sources/vpi/com/viewpagerindicator
  cp $v/src/com/viewpagerindicator/{CirclePageIndicator,PageIndicator}.java $T/generated-sources/vpi/com/viewpagerindicator/
fi
res+=(-S $v/res)
pkgs+=(com.viewpagerindicator)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A $T/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$extra" -F $T/resources.ap_
top=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/$T/assets
android_resource_apk=$top/$T/resources.ap_
android_custom_package=br.com.obnera.app
PROPS
