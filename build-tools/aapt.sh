#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to <build dir>/aars: their classes go to
# <build dir>/classes, their res to aapt. Then makes R (the app's and each library's package) and the
# resource APK that Robolectric reads (<build dir>/nobali.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
build=${1:-target}
out=$build/aar
rm -rf "$out" "$build/generated-sources/r"
mkdir -p "$out" "$build/classes" "$build/generated-sources/r"
res=() pkgs=()
for aar in "$build"/aars/*.aar; do
  d="$out/$(basename "$aar" .aar)"
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$build/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$build/generated-sources/r" -F "$build/nobali.ap_"
