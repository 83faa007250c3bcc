#!/bin/bash
# Runs in generate-sources, after dependency:copy-dependencies put every AAR in target/aar/.
# 1) AAR classes.jar -> target/classes (the output dir is on javac's, kotlinc's and surefire's class path)
# 2) manifest        -> target/AndroidManifest.xml with the MapKit key (empty unless -Dyandex.mapkit.api.key=...)
# 3) merged assets   -> target/assets (Capacitor's native-bridge.js + the app's)
# 4) aapt            -> target/resources.ap_ + R.java for the app and every library package
set -euo pipefail
BASE=$1; TGT=$2; CAP=$3; ANDROID_JAR=$4; MAPKIT_KEY=${5:-}
AAR=$TGT/aar
mkdir -p "$TGT/classes" "$TGT/assets" "$TGT/generated-sources/aapt"
for a in "$AAR"/*.aar; do
  d="${a%.aar}"; rm -rf "$d"; unzip -qqo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$TGT/classes"
done
# aapt 1 predates the <id name="x"/> shorthand that aapt2-built AARs use, and refuses a format on android: attrs and a percent dimen
[ -n "$(ls -d "$AAR"/*/res/values 2>/dev/null)" ] && sed -i -E -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
  -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' "$AAR"/*/res/values*/*.xml
# aapt 1 has no <macro>: inline each @macro/x reference (Material's) and drop the definitions;
# it also wants @+id where a layout names an id before defining it
for v in "$AAR"/*/res/values/values.xml; do
  grep -q '<macro ' "$v" || continue
  perl -0pi -e 'BEGIN { local $/; open F, "<", "'"$v"'"; my $t = <F>; $m{$1} = $2 while $t =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g }
    s/\s*<macro name="[^"]+">[^<]*<\/macro>//g; for my $i (1..5) { s/\@macro\/(\w+)/$m{$1}/g }' $(find "$(dirname "$(dirname "$v")")" -name '*.xml')
done
sed -i 's#"@id/#"@+id/#g' "$AAR"/*/res/layout*/*.xml
sed "s#\${yandexMapkitApiKey}#$MAPKIT_KEY#" "$BASE/src/main/AndroidManifest.xml" > "$TGT/AndroidManifest.xml"
cp -r "$CAP/src/main/assets/." "$BASE/src/main/assets/." "$TGT/assets/"
RES=(-S "$BASE/src/main/res" -S "$CAP/src/main/res")
PKGS=com.getcapacitor.android
for d in "$AAR"/*/; do
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS="$PKGS:$pkg"
done
aapt package -f -m --auto-add-overlay \
  -M "$TGT/AndroidManifest.xml" "${RES[@]}" -A "$TGT/assets" \
  -I "$ANDROID_JAR" \
  -J "$TGT/generated-sources/aapt" --extra-packages "$PKGS" \
  -F "$TGT/resources.ap_"
