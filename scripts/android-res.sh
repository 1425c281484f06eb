#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AndroidX AARs' classes on the class paths,
# packages the app's and the libraries' resources with Debian's aapt (v1), writes the libraries'
# R classes and tells Robolectric where the manifest and the packaged resources are.
#   $1 = Maven build directory (target), with the AARs copied to aar/main (app) and aar/all (app + tests)
set -euo pipefail
out=$1
top=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || { echo "needs Debian's aapt and android-framework-res" >&2; exit 1; }

work=$out/aar-unpacked
rm -rf "$work" "$out/generated-sources/r"
mkdir -p "$work" "$out/tmp" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

res=() packages=()
for aar in "$out"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dest=$out/classes
    [ -f "$out/aar/main/$name.aar" ] || dest=$out/test-classes   # test-only libraries
    d=$work/$name
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
    done
    if [ -d "$d/res" ]; then
        # aapt v1 does not know the aapt2-only <id name="x"/> form.
        { grep -rlZ '<id name=' "$d/res" || true; } | xargs -0r sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g'
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done

# Debian's framework-res is API 29: a tiny "android" package declares lStar, which the libraries'
# colour lists use, at its real id; the manifest's newer attributes are left out of aapt's copy
# (Robolectric reads the manifest itself).
extra=$work/android-extra
mkdir -p "$extra/res/values"
cat > "$extra/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
XML
cat > "$extra/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
XML
aapt package -f -x -M "$extra/AndroidManifest.xml" -S "$extra/res" -I "$framework" -F "$extra.apk"

grep -vE 'foregroundServiceType|dataExtractionRules' "$top/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$work/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
    -I "$framework" -I "$extra.apk" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
# The committed R.java keeps the app's own ids.
rm -f "$out/generated-sources/r/com/taltevio/callsync/R.java"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.taltevio.callsync
PROPS
