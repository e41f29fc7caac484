#!/usr/bin/env bash
# The resource step, run by Maven in generate-sources after the AARs are copied to target/aar:
# 1. unpacks each AAR, and its classes.jar and libs/*.jar into target/classes (javac and the tests see them);
# 2. merges every AAR's assets/ (the icon fonts live there);
# 3. runs Debian's aapt over the app's res/ (first, so it wins) and the libraries' res/, writing R for the
#    app and for each library package;
# 4. writes Robolectric's test_config.properties.
# Its argument is the build directory (target by default).
set -euo pipefail
cd "$(dirname "$0")/.."
target=${1:-target}
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-unpacked" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/assets" "$target/generated-sources/r" "$target/classes" \
         "$target/test-classes/com/android/tools"

res_args=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/assets/"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$target/assets" \
    -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$(realpath "$target")/assets
android_resource_apk=$(realpath "$target")/resources.ap_
android_custom_package=com.elderex.shayaribazar
EOF
