#!/bin/bash
# Maven puts no AAR on a class path: this unpacks the AARs copied into $1/aar-files onto the class
# path ($1/classes), then compiles the app's resources and each AAR's with aapt into the R classes
# and $1/android/resources.ap_, which Robolectric reads (src/test/resources/com/android/tools).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
out=$target/classes
work=$target/android
rm -rf "$work"
mkdir -p "$work/aar" "$work/gen" "$out"
res=()
packages=(io.github.sceneview.ar)
for aar in "$target"/aar-files/*.aar; do
    dir=$work/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    rm -rf "$dir/jni"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
    done
    if [ -d "$dir/res" ]; then
        # Android 10's aapt wants <item type="id"> where newer AARs write <id>.
        { grep -rlE '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g'
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
rm -rf "$target/aar-files"

# androidx.core needs android:lStar (API 31), which Debian's framework-res.apk lacks.
mkdir -p "$work/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$work/lstar/AndroidManifest.xml"
cat > "$work/lstar/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$work/lstar/AndroidManifest.xml" -S "$work/lstar/res" -F "$work/lstar.apk"

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -I "$work/lstar.apk" \
    -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$work/gen" -F "$work/resources.ap_" 2>&1 | { grep -v 'is beyond type entryCount' || true; }
find "$work/gen" -name R.java -print0 | xargs -0 javac -nowarn -encoding UTF-8 --release 17 -d "$out"
