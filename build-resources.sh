#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs were copied to target/aar: puts each AAR's classes
# into target/classes, links the app's resources with theirs by Debian's aapt into
# target/resources.ap_, writes an R class for each library package and tells Robolectric where
# the compiled app is.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-unpacked" "$T/generated-sources/aapt" "$T/lstar" "$T/resources.ap_"
mkdir -p "$T/aar-unpacked" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes" "$T/lstar/res/values"

res_dirs=(-S src/main/res)
packages=()
for aar in "$T"/aar/*.aar; do
  dir=$T/aar-unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$T/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 reads <id name="x"/> only in its <item type="id" name="x"/> form.
    find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_dirs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

rm -rf "$T/classes/META-INF"

# androidx.core declares android:lStar (API 31), which the API 29 framework lacks: a small package
# named android defines it at its real id.
cat > "$T/lstar/AndroidManifest.xml" <<'EOF'
<manifest package="android"/>
EOF
cat > "$T/lstar/res/values/lstar.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -I "$FRAMEWORK" -F "$T/lstar.apk"

if ! aapt package -f -m --non-constant-id --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_dirs[@]}" \
    -I "$FRAMEWORK" -I "$T/lstar.apk" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/generated-sources/aapt" -F "$T/resources.ap_" > "$T/aapt.log" 2>&1; then
  cat "$T/aapt.log"; exit 1
fi
# The app's own R.java is the committed one.
rm -f "$T/generated-sources/aapt/de/tortanix/player/R.java"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=de.tortanix.player
EOF
