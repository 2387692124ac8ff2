#!/usr/bin/env bash
# usage: aapt2.sh FRAMEWORK_APK MANIFEST APP_RES AAR_DIR OUT_DIR R_GEN_DIR EXTRA_PACKAGES
#   Links the app's res/ with the res/ of every expanded AAR (AAR_DIR/<name>/) against Debian's framework-res.apk into
#   OUT_DIR/resources.ap_ (what Robolectric loads) and writes R.java for the manifest package, EXTRA_PACKAGES
#   (colon-separated) and every AAR's package into R_GEN_DIR.
set -euo pipefail
FW=$1 MANIFEST=$2 APP_RES=$3 AAR_DIR=$4 OUT=$5 GEN=$6 EXTRA=$7
command -v aapt2 >/dev/null || { echo "aapt2 not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$OUT" "$GEN"; mkdir -p "$OUT/flat" "$GEN"
overlays=(); pkgs=("$EXTRA")
# On a conflict the later -R wins: the AARs first, the app's own resources last.
for d in "$AAR_DIR"/*/; do
  d=${d%/}; n=$(basename "$d")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$p" ] && pkgs+=("$p")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$OUT/flat/$n.zip"
    overlays+=(-R "$OUT/flat/$n.zip")
  fi
done
aapt2 compile --dir "$APP_RES" -o "$OUT/flat/app.zip"
assets=(); [ -d "$(dirname "$APP_RES")/assets" ] && assets=(-A "$(dirname "$APP_RES")/assets")
aapt2 link -o "$OUT/resources.ap_" -I "$FW" --manifest "$MANIFEST" --auto-add-overlay \
  "${overlays[@]}" -R "$OUT/flat/app.zip" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --java "$GEN" --output-text-symbols "$OUT/R.txt"
