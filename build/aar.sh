#!/usr/bin/env bash
# Build step (generate-sources): puts the served AARs' classes.jar on the class path, makes R with
# Debian's aapt from src/main/res and the AARs' res, packs resources, manifest and assets into
# app.ap_ and names it in Robolectric's test_config.properties.
# Arguments: the build directory, the platform's framework-res.apk.
set -euo pipefail
T=$1 FW=$2
ROOT=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=() pkgs=()
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  mkdir -p "$d" && (cd "$d" && jar xf "$a")
  case "$(basename "$d")" in
    monitor*|espresso*) out="$T/test-classes" ;;   # test-scope AARs that Robolectric brings
    *) out="$T/classes" ;;
  esac
  [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "$d/classes.jar" && rm -rf META-INF)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 knows ids only as <item type="id">.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -J "$T/generated-sources/r" \
  -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${res[@]}" \
  -A "$ROOT/src/main/assets" -I "$FW" ${extra:+--extra-packages "$extra"} -F "$T/app.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_merged_assets=$ROOT/src/main/assets
android_custom_package=app.galnolor.cashflow
PROPS
