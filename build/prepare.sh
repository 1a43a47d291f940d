#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (pom.xml). Maven puts no AAR on a class path, so this script:
#  1. unpacks each AAR that the pom names (their paths: target/aar-paths.txt) by repository path;
#  2. puts their classes.jar (and libs/*.jar) classes into target/classes, where compile and tests see them;
#  3. runs Debian's aapt once over the app's res and every AAR's res: R.java for the app package (and the
#     same ids for com.applovin.sdk, com.tapjoy.sdk and io.presage, whose R classes the code uses), and the
#     resource apk that Robolectric reads (test_config.properties).
set -euo pipefail
base="$(cd "$(dirname "$0")/.." && pwd)"
target="$base/target"
aars="$target/aars"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$aars" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
packages="com.applovin.sdk:com.tapjoy.sdk:io.presage"
IFS=":" read -r -a paths < <(tr -d "\n" < "$target/aar-paths.txt") || true
for aar in "${paths[@]}"; do
  [ -n "$aar" ] || continue
  rel="${aar#"$HOME/.m2/repository/"}"
  dir="$aars/$(echo "$rel" | tr '/' '_')"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # this aapt rejects <id name="x"/> in values: write it as an item
    if [ -d "$dir/res/values" ]; then
      sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$dir/res/values/"*.xml
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then
        unzip -q -o "$jar" -d "$target/classes" -x "META-INF/*" 2>/dev/null || [ $? -eq 11 ]
      fi
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
  fi
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" \
  --extra-packages "$packages" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.animeworldapp.one
PROPS
