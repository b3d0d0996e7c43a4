#!/usr/bin/env bash
# Maven runs this at generate-sources (pom.xml, after the AARs are copied to target/aar-main and
# target/aar-test). Maven puts no AAR on a class path, so each AAR's classes.jar is unzipped into
# target/classes (test-only AARs into target/test-classes). Debian's aapt links the app's
# resources with the AARs' against framework-res.apk into the R classes and target/resources.ap_,
# which Robolectric reads; Debian's aidl generates ISpeechService.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r $T/generated-sources/aidl
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/generated-sources/aidl

res=()
packages=()
for aar in $T/aar-test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -q -o "$aar" -d "$dir"
    out=$T/test-classes
    if [ -f "$T/aar-main/$name.aar" ]; then
        out=$T/classes
        if [ -d "$dir/res" ]; then
            # aapt 1 reads no <id name="x"/>; it reads the same id as an item
            find "$dir/res" -name 'values*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    fi
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I $FRAMEWORK --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $T/generated-sources/r -F $T/resources.ap_

aidl --lang=java -I src/main/aidl -o $T/generated-sources/aidl \
    src/main/aidl/com/quavotro/lib/speech/remote/aidl/ISpeechService.aidl
