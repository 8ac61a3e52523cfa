#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied into
# target/aar, puts their classes into target/classes, and runs Debian's aapt over the app's res
# and every AAR's res, giving R.java for each package and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/classes" "$T/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for aar in "$T"/aar/*.aar; do
  d="$T/aar-unpacked/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
  done
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != androidx.cardview ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$extra" -F "$T/resources.ap_"
