#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to <build dir>/aars: their classes go to
# <build dir>/classes, their res to aapt. Then makes R (the app's and each library's package) and the
# resource APK that Robolectric reads (<build dir>/nobali.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
build=$(mkdir -p "${1:-target}" && cd "${1:-target}" && pwd)
out=$build/aar
rm -rf "$out" "$build/generated-sources/r"
mkdir -p "$out" "$build/classes" "$build/generated-sources/r"
res=() pkgs=()
for aar in "$build"/aars/*.aar; do
  d="$out/$(basename "$aar" .aar)"
  mkdir -p "$d"
  (cd "$d" && jar xf "$aar")
  [ -f "$d/classes.jar" ] && (cd "$build/classes" && jar xf "$d/classes.jar")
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
