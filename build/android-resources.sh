#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and links the Android resources with aapt.
# Called by the Maven build (maven-antrun-plugin) with the build directory as its argument.
set -euo pipefail
target="$1"
unpacked="$target/aar"
# Debian's framework resources, with those of Android 14 for the attributes it lacks.
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # aar file, classes folder
    local dir="$unpacked/$(basename "$1" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*.SF' 'META-INF/*.RSA'; fi
}

for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

# aapt v1 takes ids only as <item type="id"/> in value files.
grep -rlE '<id name=' "$unpacked" --include='*.xml' | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'

packages=(com.sylerex.photopicker)
res_dirs=(-S src/main/res)
for dir in "$unpacked"/*/; do
    [ -d "$dir/res" ] && [ -s "$dir/R.txt" ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    res_dirs+=(-S "$dir/res")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_dirs[@]}" -I "$framework" -I "$target/aapt/android-all-14.jar" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" 2> >(grep -v "is beyond type entryCount" >&2)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_resource_apk=$(realpath "$target/resources.ap_")
android_custom_package=com.galbeto.core
PROPS
