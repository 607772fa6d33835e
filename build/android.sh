#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars and target/test-aars: their classes go onto the
# class path (target/classes, target/test-aar-classes); then aapt makes R for the app and each library
# package, and the resource apk that Robolectric loads (target/resources.ap_). Called by pom.xml.
set -euo pipefail
target=$1
base=$(dirname "$target")

unpack() { # unpack <folder of AARs> <folder for their classes>
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qq -o "$jar" -d "$2" -x 'META-INF/*'; fi
        done
    done
}

unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-aar-classes"

res=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt v1 does not take <id name="x"/> in values files
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
