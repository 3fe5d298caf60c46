#!/usr/bin/env bash
# Android resources without Gradle: unpacks the AARs listed in target/aars.txt (Maven's order),
# puts their classes on the class path (target/classes), patches what Debian's aapt v1 rejects in
# copies of their res/, then runs aapt to make R.java and the resource table (target/app.ap_) that
# Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target; A=$T/aar; G=$T/gen-res
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$A" "$G" "$T/generated-sources/r"
mkdir -p "$A" "$G/values" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=(); pkgs=()
for aar in $(tr ':' ' ' < "$T/aars.txt"); do
  d=$A/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"
  done
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|\(<attr name="android:[^"]*"\) format="[^"]*"|\1|g' \
      -e 's|<attr format="[^"]*" \(name="android:[^"]*"\)|<attr \1|g' {} +
    res+=(-S "$d/res")
  fi
  [ -f "$d/R.txt" ] && awk '$2 == "id" { print $3 }' "$d/R.txt"
done > "$T/ids.txt"
grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res 2>/dev/null | sed 's|@+id/||' >> "$T/ids.txt" || true
{ echo '<resources>'; sort -u "$T/ids.txt" | sed 's|.*|<item type="id" name="&"/>|'; echo '</resources>'; } > "$G/values/ids.xml"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'cn.ixvito.android.yyk' | paste -sd: -)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml -I "$FW" \
  -S src/main/res "${res[@]}" -S "$G" "${assets[@]}" -J "$T/generated-sources/r" -F "$T/app.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=cn.ixvito.android.yyk
PROPS
