#!/usr/bin/env bash
# Prepares what Gradle would: AAR classes + library R classes in one jar, resources.ap_, Robolectric config.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD A=$PWD/target/android FW=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO apt-get install -y -qq aapt android-framework-res ||
    { $SUDO apt-get update -qq && $SUDO apt-get install -y -qq aapt android-framework-res; }
fi

rm -rf "$A" && mkdir -p "$A"/{unpacked,classes,gen,shim/res/values,test-config/com/android/tools}
mvn -B -ntp -q dependency:copy-dependencies -DincludeTypes=aar -Daarcopy -DoutputDirectory="$A/aars"

RES=() PKGS=()
for f in "$A"/aars/*.aar; do
  d="$A/unpacked/$(basename "$f" .aar)"
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$A/classes"; done
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    RES+=(-S "$d/res")
  fi
  PKGS+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

# android:lStar (API 31) is unknown to Debian's API 29 framework-res: declare it in a 0x01 shim.
cat > "$A/shim/AndroidManifest.xml" <<'X'
<manifest package="android"/>
X
cat > "$A/shim/res/values/attrs.xml" <<'X'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
X
aapt package -f -x -M "$A/shim/AndroidManifest.xml" -S "$A/shim/res" -I "$FW" -F "$A/shim/shim.apk" >"$A/aapt.log" 2>&1 ||
  { cat "$A/aapt.log"; exit 1; }

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I "$FW" -I "$A/shim/shim.apk" --extra-packages "$EXTRA" -J "$A/gen" -F "$A/resources.ap_" >"$A/aapt.log" 2>&1 || { cat "$A/aapt.log"; exit 1; }

find "$A/gen" -name R.java ! -path '*/com/example/kbattery/*' > "$A/rsources.txt"
javac -nowarn -encoding UTF-8 -d "$A/classes" @"$A/rsources.txt"
jar cf "$A/android-libs.jar" -C "$A/classes" .

cat > "$A/test-config/com/android/tools/test_config.properties" <<X
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$A/resources.ap_
android_custom_package=com.example.kbattery
X
