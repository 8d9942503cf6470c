#!/usr/bin/env bash
# Does the Android tool chain's part of the build: puts the AARs' classes on the class paths
# (main AARs in target/classes, test-only ones in target/test-classes) and links the manifest,
# res/ and assets/ with Debian's aapt into target/app.apk, the resources apk that Robolectric loads.
set -euo pipefail
t=target
rm -rf "$t/aar-tmp" "$t"/lib-res-* "$t/gen"
for scope in main test; do
  out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
  mkdir -p "$out"
  for aar in "$t/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    rm -rf "$t/aar-tmp"
    unzip -qo "$aar" -d "$t/aar-tmp"
    [ -f "$t/aar-tmp/classes.jar" ] && unzip -qo "$t/aar-tmp/classes.jar" -d "$out" -x 'META-INF/*'
    # WorkManager and androidx.startup read their own R classes at run time: link their res too.
    case "${aar##*/}" in
      work-runtime-*|startup-runtime-*) cp -r "$t/aar-tmp/res" "$t/lib-res-${aar##*/}" ;;
    esac
  done
done
mkdir -p "$t/gen"
lib_res=()
for d in "$t"/lib-res-*; do lib_res+=(-S "$d"); done
aapt package -f -m -J "$t/gen" -M src/main/AndroidManifest.xml -S src/main/res "${lib_res[@]}" \
  --auto-add-overlay --extra-packages androidx.work:androidx.startup -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/app.apk"
# src/main/java/com/renlenia/widget/R.java stays the app's R class.
rm -f "$t/gen/com/renlenia/widget/R.java"
rm -rf "$t"/lib-res-* "$t/aar-tmp"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
