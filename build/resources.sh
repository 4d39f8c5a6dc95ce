#!/usr/bin/env bash
# Links the app's resources with the AARs' res/ through Debian's aapt, writes R.java for the app and for
# every library package, the resources apk, the AARs' classes into target/classes, and the test config
# that tells Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar-res" "$T/generated-sources/r" "$T/aar-classes" "$T/test-classes/com/android/tools"
packages=()
resdirs=()
for file in "$T"/aar-files/*.aar; do
  name=$(basename "$file" .aar)
  aar="$T/aars/$name"
  [ -d "$aar" ] || { mkdir -p "$aar" && unzip -qo "$file" -d "$aar"; }
  if [ -f "$aar/classes.jar" ]; then
    unzip -qo "$aar/classes.jar" -d "$T/aar-classes"
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    cp -r "$aar/res" "$T/aar-res/$name"
    # Debian's aapt wants "@+id/" where a library's layout refers to an id first declared elsewhere,
    # and no format on <attr name="android:..."> in values.
    find "$T/aar-res/$name" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    find "$T/aar-res/$name" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's/(<attr[^>]*name="android:[^"]*"[^>]*) format="[^"]*"/\1/g; s/(<attr[^>]*) format="[^"]*"([^>]*name="android:)/\1\2/g' {} +
    resdirs+=(-S "$T/aar-res/$name")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
assets=(); assetdir=$PWD/$T/no-assets; mkdir -p "$assetdir"
if [ -d src/main/assets ]; then assets=(-A src/main/assets); assetdir=$PWD/src/main/assets; fi
rm -rf "$T/aar-classes/META-INF"
mkdir -p "$T/classes" && cp -r "$T/aar-classes/." "$T/classes/"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$extra" -F "$T/resources.apk"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$assetdir
android_custom_package=com.taldelio.app
PROPS
