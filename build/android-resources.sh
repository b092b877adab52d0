#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes, res/ kept apart), then has Debian's aapt
# compile src/main/res with the AARs' res into R.java and into the resource package Robolectric reads.
set -euo pipefail
target=$1 framework=$2
aars=$target/aars out=$target/aar-unpacked gen=$target/generated-sources/r
mkdir -p "$out" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res_args=() packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  case "$package" in ""|android.support.compat) ;; *) packages+=("$package") ;; esac
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I "$framework" --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(cd "$target" && pwd)/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
PROPS
