#!/bin/sh
# Unpacks the AARs (classes into the classes dir, res/ for aapt) and makes R for the app and every library.
# Usage: aapt.sh <aar dir> <R source dir> <classes dir> <framework-res.apk>
set -e
aars=$1; gen=$2; classes=$3; framework=$4
base=$(cd "$(dirname "$0")/.." && pwd)
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
mkdir -p "$gen" "$classes"
res=""; packages=""
for aar in "$aars"/*.aar; do
    dir="${aar%.aar}"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && (cd "$dir" && unzip -q -o "$aar")
        [ -f "$dir/classes.jar" ] && (cd "$classes" && unzip -q -o "$dir/classes.jar" -x 'META-INF/*')
        for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && (cd "$classes" && unzip -q -o "$jar" -x 'META-INF/*'); done
        # aapt 1 does not read <id name="x"/> in newer AARs' values
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} + 2>/dev/null || true
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res="$res -S $dir/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages${packages:+:}$pkg"
    fi
done
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
    --extra-packages "$packages" --custom-package br.com.tallevel.somaseg -I "$framework" \
    -F "$(dirname "$aars")/somaseg.ap_"
