#!/bin/bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# has copied the AARs to target/aar/{main,test}/*.aar (test = test-scope only).
#  1. puts each AAR's classes.jar (+ libs/*.jar) into target/classes (test-only AARs: target/test-classes)
#  2. runs aapt: R.java for the app + every AAR package that has res/, and target/resources.ap_
#  3. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
base=$1 build=$2 fw=$3 pkg=$4
aar=$build/aar gen=$build/generated-sources/r
if ! command -v aapt >/dev/null || [ ! -f "$fw" ]; then
  echo "needs Debian packages: apt-get update && apt-get install -y aapt android-framework-res" >&2; exit 1
fi
mkdir -p "$gen" "$build/classes" "$build/test-classes/com/android/tools"

shopt -s nullglob
for f in "$aar"/main/*.aar "$aar"/test/*.aar; do   # unzip each AAR next to itself
  d=${f%.aar}; [ "$d" -nt "$f" ] && continue
  rm -rf "$d"; unzip -qo "$f" -d "$d"
  # aapt2-only syntax that aapt (v1) rejects: <id name=".."/> and format="" on android: attrs in a styleable
  [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  # aapt2 creates ids on first use; aapt wants @+id for an id not declared yet (forward references)
  [ -d "$d/res" ] && find "$d/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
done
for j in "$aar"/main/*/classes.jar "$aar"/main/*/libs/*.jar; do unzip -qo "$j" -d "$build/classes"; done
for j in "$aar"/test/*/classes.jar "$aar"/test/*/libs/*.jar; do unzip -qo "$j" -d "$build/test-classes"; done
rm -f "$build/classes/META-INF/MANIFEST.MF" "$build/test-classes/META-INF/MANIFEST.MF"

res=() pkgs=()
for d in "$aar"/main/*/; do
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')")
done
extra=$(printf "%s\n" "${pkgs[@]}" com.zenrirex.siddurlib com.zenrirex.rblibv2 com.zenrirex.rblibv2.rbform | sort -u | paste -sd: -)
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

cmd=(aapt package -f -m --auto-add-overlay
  -M "$base/src/main/AndroidManifest.xml" -I "$fw"
  -S "$base/src/main/res" "${res[@]}" "${assets[@]}"
  --extra-packages "$extra" -J "$gen" -F "$build/resources.ap_")
echo "${cmd[*]}" > "$build/aapt-command.txt"
"${cmd[@]}"

cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=$pkg
PROPS
