#!/usr/bin/env bash
# Android resource step for a Gradle-less Maven build; run by exec-maven-plugin in
# generate-sources, after maven-dependency-plugin copied the AARs:
#   target/aar/all/*.aar   every AAR (all scopes)
#   target/aar/main/*.aar  runtime-scope AARs
#
#   android-res.sh BASEDIR BUILD_DIR [FRAMEWORK_RES_APK]
#
# 1. explodes each AAR to BUILD_DIR/aar-exploded/NAME (skipped when the AAR set is unchanged)
#    - classes.jar + libs/*.jar of runtime AARs  -> BUILD_DIR/classes       (compile + test class path)
#    - classes.jar + libs/*.jar of test-only AARs -> BUILD_DIR/test-classes (test class path)
# 2. aapt (v1) package against the API 29 framework-res.apk:
#    - -S app res first, then each runtime AAR's res/ (--auto-add-overlay)
#    - --extra-packages = the package of each runtime AAR's AndroidManifest.xml, so that
#      androidx.appcompat.R, androidx.core.R, ... exist with the app's ids
#    - R.java -> BUILD_DIR/generated-sources/aapt (only changed files are rewritten)
#    - resource apk incl. assets/ and the fonts of FONTS -> BUILD_DIR/app.ap_ (Robolectric:
#      android_resource_apk)
set -euo pipefail

BASE=${1:?basedir}
OUT=${2:?build dir}
FW=${3:-/usr/share/android-framework-res/framework-res.apk}

MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
AAR_ALL=$OUT/aar/all
AAR_MAIN=$OUT/aar/main
EXPLODED=$OUT/aar-exploded
GEN=$OUT/generated-sources/aapt
APK=$OUT/app.ap_

command -v aapt >/dev/null || { echo "android-res.sh: aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "android-res.sh: $FW not found: apt-get install -y android-framework-res" >&2; exit 1; }
shopt -s nullglob

# ZIP $1 -> directory $2: unzip if installed (fast), else the JDK's jar tool (~5 s more)
if [ -z "${AAR_EXTRACT:-}" ]; then
  if command -v unzip >/dev/null; then AAR_EXTRACT=unzip; else AAR_EXTRACT=jar; fi
fi
extract() {
  mkdir -p "$2"
  if [ "$AAR_EXTRACT" = unzip ]; then
    unzip -q -o "$1" -d "$2"
  else
    local abs
    abs=$(cd "$(dirname "$1")" && pwd)/$(basename "$1")
    (cd "$2" && jar xf "$abs")
  fi
}

is_main() { [ -f "$AAR_MAIN/$1.aar" ]; }

# ---- 1. explode AARs, copy their classes ------------------------------------------
stamp=$(ls "$AAR_ALL" 2>/dev/null || true; echo '--'; ls "$AAR_MAIN" 2>/dev/null || true)
if [ "$stamp" = "$(cat "$EXPLODED/.stamp" 2>/dev/null)" ] \
   && [ "$stamp" = "$(cat "$OUT/classes/.aar-classes" 2>/dev/null)" ] \
   && [ "$stamp" = "$(cat "$OUT/test-classes/.aar-classes" 2>/dev/null)" ]; then
  echo "android-res.sh: AARs unchanged, not extracted again"
else
  rm -rf "$EXPLODED"
  mkdir -p "$EXPLODED" "$OUT/classes" "$OUT/test-classes"
  for aar in "$AAR_ALL"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$EXPLODED/$name
    extract "$aar" "$dir"
    if is_main "$name"; then dest=$OUT/classes; else dest=$OUT/test-classes; fi
    # keeps META-INF/*.kotlin_module: kotlinc needs them for the libraries' top-level functions
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      extract "$jar" "$dest"
    done
    rm -f "$dest/META-INF/MANIFEST.MF"
    if [ -d "$dir/res" ]; then
      # aapt v1 does not know the <id name="x"/> shorthand (aapt2 only) that newer AARs use
      find "$dir/res" -path '*/values*' -name '*.xml' \
        -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  done
  printf '%s' "$stamp" > "$EXPLODED/.stamp"
  printf '%s' "$stamp" > "$OUT/classes/.aar-classes"
  printf '%s' "$stamp" > "$OUT/test-classes/.aar-classes"
fi

# ---- 2. aapt --------------------------------------------------------------------
res_args=()
pkgs=()
for aar in "$AAR_MAIN"/*.aar; do
  dir=$EXPLODED/$(basename "$aar" .aar)
  pkg=$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  [ -n "$pkg" ] && pkgs+=("$pkg")
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
# assets: the app's own, plus the fonts it names, copied from the machine's Debian font packages
FONTS=(
  "FontAwesome.otf=/usr/share/fonts/opentype/font-awesome/FontAwesome.otf"
  "DejaVuSans.ttf=/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"
)
ASSETS_OUT=$OUT/assets
rm -rf "$ASSETS_OUT"
mkdir -p "$ASSETS_OUT"
[ -d "$ASSETS" ] && cp -r "$ASSETS"/. "$ASSETS_OUT"/
for font in "${FONTS[@]}"; do
  [ -f "${font#*=}" ] || { echo "android-res.sh: ${font#*=} not found: apt-get install -y fonts-font-awesome fonts-dejavu-core" >&2; exit 1; }
  cp "${font#*=}" "$ASSETS_OUT/${font%%=*}"
done
asset_args=(-A "$ASSETS_OUT")

tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
mkdir -p "$tmp/gen"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -S "$RES" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FW" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$tmp/gen" -F "$tmp/app.ap_"

# copy only what changed, so that an unchanged build does not recompile all of javac's sources
mkdir -p "$GEN"
(cd "$tmp/gen" && find . -name '*.java') | while read -r f; do
  if ! cmp -s "$tmp/gen/$f" "$GEN/$f"; then
    mkdir -p "$(dirname "$GEN/$f")"
    cp "$tmp/gen/$f" "$GEN/$f"
  fi
done
cmp -s "$tmp/app.ap_" "$APK" || cp "$tmp/app.ap_" "$APK"
echo "android-res.sh ($AAR_EXTRACT): $(find "$GEN" -name R.java | wc -l) R.java," \
     "$(( ${#res_args[@]} / 2 )) AAR res dirs, ${#pkgs[@]} library packages -> $APK"
