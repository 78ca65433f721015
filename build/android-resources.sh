#!/usr/bin/env bash
# Build step run by Maven at generate-sources (exec-maven-plugin):
#  1. unpacks classes.jar of every AAR that dependency:copy-dependencies put in target/aar
#     (main ones into target/classes, test-only ones into target/aar/test/classes,
#     which surefire adds to the test class path);
#  2. runs Debian's aapt on the manifest and src/main/res (plus the res of the libraries whose
#     classes read their own R) to make the resources apk and the R classes;
#  3. tells Robolectric where the apk and manifest are (test_config.properties);
#  4. builds the empty stand-in of the native library that util001.framework.load loads.
set -euo pipefail
base=$1
target=$2
aar=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/generated-sources/r"
mkdir -p "$target/classes" "$aar/test/classes" "$aar/res" "$target/generated-sources/r" \
    "$target/native" "$target/test-classes/com/android/tools"

unpack() { # aar-file destination-folder
    local tmp
    tmp=$(mktemp -d)
    unzip -q -o "$1" -d "$tmp"
    if [ -f "$tmp/classes.jar" ]; then
        unzip -q -o "$tmp/classes.jar" -d "$2"
    fi
    rm -rf "$tmp"
}
for f in "$aar"/main/*.aar; do unpack "$f" "$target/classes"; done
# target/aar/test holds every AAR of the test class path; only the test-only ones are unpacked.
for f in "$aar"/test/*.aar; do
    [ -e "$aar/main/$(basename "$f")" ] || unpack "$f" "$aar/test/classes"
done

# Libraries whose classes read their own R at run time (androidx.work.R, androidx.startup.R).
res_args=(-S "$base/src/main/res")
for lib in work-runtime startup-runtime; do
    f=$(ls "$aar"/main/"$lib"-*.aar)
    rm -rf "${aar:?}/res/$lib"
    unzip -q -o "$f" 'res/*' -d "$aar/res/$lib"
    res_args+=(-S "$aar/res/$lib/res")
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
    -J "$target/generated-sources/r" \
    --extra-packages com.mellelia.jackpot.asset:com.mellelia.jackpot.notification:androidx.work:androidx.startup \
    -F "$target/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=jp.mellelia.captain283
PROPS

gcc -shared -fPIC -o "$target/native/lib__02ab__.so" "$base/stubs/native/__02ab__.c"
