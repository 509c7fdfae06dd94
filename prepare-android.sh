#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after
# maven-dependency-plugin copied the AAR dependencies to target/aar/{main,test}.
#  1. unzips each AAR into a folder of its own (target/aar/<scope>/<name>/);
#  2. unzips the classes of the main AARs into target/classes and those of the
#     test-only AARs (androidx.test:monitor, ...) into target/test-classes,
#     since Maven never puts an .aar on a class path;
#  3. runs aapt (v1, Debian's) on the app's res and every AAR's res, giving
#     target/app.ap_ (the resource APK Robolectric loads) and, in
#     target/generated-sources/r, R.java for the camera module's package
#     (io.qualetor.kycamera; the app package's R.java is in src/main/java) and for
#     each AAR package whose R.txt lists resources (its classes refer to that R).
# Needs: bash, unzip, sed, aapt, android-framework-res (Debian packages).
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

res_args=()
packages=()
for scope in main test; do
  [ "$scope" = main ] && classes=$T/classes || classes=$T/test-classes
  mkdir -p "$classes"
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ]; then
      # aapt v1 does not know the short form <id name="x"/> that newer AARs use
      find "$dir/res" -path '*/values*/*.xml' -exec \
        sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(tr '\n' ' ' < "$dir/AndroidManifest.xml" |
        sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')")
    fi
  done
done

rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" --custom-package io.qualetor.kycamera \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" \
  -F "$T/app.ap_" \
  ${extra:+--extra-packages "$extra"}
