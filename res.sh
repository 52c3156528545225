#!/bin/bash
# Run by Maven in generate-sources: unpacks each AAR that target/aars.txt lists (its classes into
# target/classes) and makes R for the app and every library package, plus the resource apk that
# Robolectric loads, with Debian's aapt.
set -e
cd "$(dirname "$0")"
out=target/aar
rm -rf $out target/generated-sources/r
mkdir -p $out target/classes target/generated-sources/r
res=()
packages=()
for aar in $(tr ':' ' ' < target/aars.txt); do
    dir=$out/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    [ -d "$dir/res" ] || continue
    # aapt v1 takes no <id/> tag in values files.
    sed -i 's|<id name=|<item type="id" name=|' "$dir"/res/values*/*.xml 2>/dev/null || true
    res+=(-S "$dir/res")
    packages+=($(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
