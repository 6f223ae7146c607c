#!/bin/bash
# Unpacks the AARs that Maven copied (target/aars/main, target/aars/test) onto the class path and makes R with aapt.
# Usage: android-prepare.sh <target dir>
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
work="$target/aar"
mkdir -p "$target"
exec 9>"$target/.android-prepare.lock"
flock 9
mkdir -p "$work/classes" "$work/test-classes" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=()
asset_args=()
packages="melnevex.lib:melnevex.libv3"
for scope in main test; do
    out="$work/classes"; [ "$scope" = test ] && out="$work/test-classes"
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        [ "$scope" = test ] && [ -e "$target/aars/main/$(basename "$aar")" ] && continue
        dir="$work/$scope/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -qo "$aar" -d "$dir"
            for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
                [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
            done
        fi
        if [ "$scope" = main ]; then
            if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
                res_args+=(-S "$dir/res")
            fi
            [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
            [ -n "$pkg" ] && packages="$packages:$pkg"
        fi
    done
done
rm -rf "$work/classes/META-INF" "$work/test-classes/META-INF"
cp -r "$work/classes/." "$target/classes/"
cp -r "$work/test-classes/." "$target/test-classes/"

[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets" "${asset_args[@]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${asset_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    --extra-packages "$packages" -F "$target/app.ap_"
