#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the support library's AARs (copied by the dependency
# plugin into target/aars) and makes R.java and the resource apk with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
T=target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/android"
res=(-S src/main/res)
packages=()
for aar in "$T"/aars/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    out="$T/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$out" && mkdir -p "$out" && unzip -qo "$aar" -d "$out"
    classes="$T/classes"
    [ "$scope" = test ] && classes="$T/test-classes"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ "$scope" = test ] && continue
    [ -n "$(ls -A "$out/res" 2>/dev/null)" ] && res+=(-S "$out/res")
    if [ -s "$out/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" \
    -F "$T/android/resources.ap_"
