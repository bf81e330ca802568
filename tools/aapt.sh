#!/usr/bin/env bash
# Args: <basedir> <build dir> <extra R packages, colon-separated>.
set -euo pipefail
B=$1 T=$2 P=$3
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
# 1. Maven puts no AAR on a class path: unzip each AAR, then its classes.jar (and libs/*.jar)
#    into target/classes (compile scope) or target/test-classes (test-only AARs).
for pair in aar:classes aar-test:test-classes; do
  src=$T/${pair%%:*} dst=$T/${pair#*:}
  mkdir -p "$dst"
  for aar in "$src"/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dst"; fi
    done
  done
  rm -f "$dst/META-INF/MANIFEST.MF"
done
# 2. One aapt run: R.java for the app + the extra packages + every AAR whose R.txt is non-empty,
#    and the resource APK (resources.arsc + compiled XML + assets) that Robolectric loads.
S=()
for d in "$T"/aar/*/; do
  d=${d%/}
  if [ -d "$d/res" ]; then S+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    P="$P:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  fi
done
A=(); if [ -d "$B/src/main/assets" ]; then A=(-A "$B/src/main/assets"); fi
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${S[@]}" "${A[@]}" \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "$P" -F "$T/resources.ap_"
