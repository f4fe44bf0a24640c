#!/usr/bin/env bash
# Run by Maven (generate-sources) after copy-dependencies has gathered the AARs into target/aar.
# Puts each AAR's classes on the class path (test-only AARs on the test class path), then has
# Debian's aapt make R and the resource APK from src/main/res and the AARs' res, and tells
# Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
package_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() packages=()
for aar in "$t"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    x=$t/aar/x/$name
    mkdir -p "$x" && (cd "$x" && jar xf "$aar")
    out=$t/test-classes
    [ -e "$t/aar/main/$name.aar" ] && out=$t/classes
    [ -f "$x/classes.jar" ] && (cd "$out" && jar xf "$x/classes.jar")
    if [ -d "$x/res" ]; then
        res+=(-S "$x/res")
        packages+=("$(package_of "$x/AndroidManifest.xml")")
    fi
done
# copy-dependencies never removes old copies: clear them for the next build.
rm -rf "$t/aar/main" "$t/aar/test"
manifest=$PWD/src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M "$manifest" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$manifest
android_custom_package=$(package_of "$manifest")
PROPS
