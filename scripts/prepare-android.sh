#!/usr/bin/env bash
# Does the Android part of the build that Maven cannot: installs Capacitor from npm, unpacks the
# androidx libraries (AARs and jars copied by the POM) onto the class path, and links the app's,
# Capacitor's and the libraries' resources and assets with aapt into one resources APK, writing
# the R classes of the library packages. Usage: prepare-android.sh <work dir> <classes dir>
set -euo pipefail
cd "$(dirname "$0")/.."
out=$1 classes=$2
capacitor=node_modules/@capacitor/android/capacitor/src/main
npm ci --no-audit --no-fund --silent

rm -rf "$out/aar" "$out/r" "$out/assets" "$out/test-classes"
mkdir -p "$out/aar" "$out/r" "$out/assets" "$out/test-classes" "$classes"
cp -r src/main/assets/. "$capacitor/assets/." "$out/assets/"
for jar in "$out"/libs/*.jar; do unzip -qo "$jar" -x 'META-INF/*' -d "$classes"; done
resources=() packages=()
for aar in "$out"/libs/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$classes"
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$out/assets/"
    if [ -d "$dir/res" ]; then
        # aapt v1 takes an id declared in values only in its <item> form.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
        resources+=(-S "$dir/res")
    fi
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
unzip -qo "$out/test-libs/monitor-"*.aar classes.jar -d "$out/aar/monitor"
unzip -qo "$out/aar/monitor/classes.jar" -x 'META-INF/*' -d "$out/test-classes"

# The committed com.dalvetra.app.R stays the app's only R: aapt writes its main R for Capacitor.
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res -S "$capacitor/res" "${resources[@]}" \
    -A "$out/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -F "$out/resources.ap_" -J "$out/r" \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"
