#!/bin/sh
# Run by Maven in generate-sources, after dependency:copy-dependencies has put every AAR in target/aar.
# Unpacks the AARs, puts their classes in target/classes, merges their manifests into
# target/AndroidManifest.xml, and compiles all resources with Debian's aapt (v1) into
# target/resources.ap_ (which Robolectric loads) and the R classes into target/classes.
set -eu
cd "$(dirname "$0")/.."
T=target
PLACEHOLDERS="-DappAuthRedirectScheme=cat.amb.parkrideapp"   # the app's Gradle manifestPlaceholders
mkdir -p $T/classes $T/gen

# aapt v1 is stricter than aapt2, with which the libraries were built: it knows no <id name=".."/>,
# no format on an android: attr, and no forward reference to an id written @id/ instead of @+id/.
fix_res() {
  find "$1" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' {} +
  find "$1" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
}

rm -rf $T/res && cp -r src/main/res $T/res && fix_res $T/res
S="-S $T/res" P=
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  # Maven puts no AAR on a class path: their classes go to target/classes.
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d $T/classes; fi
  done
  if [ -d "$d/res" ]; then fix_res "$d/res"; S="$S -S $d/res"; fi
  # Each library whose code uses its own R class gets one, with the app's ids.
  if [ -s "$d/R.txt" ]; then
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
java $PLACEHOLDERS tools/ManifestMerge.java $T/AndroidManifest.xml src/main/AndroidManifest.xml $T/aar/*/AndroidManifest.xml
aapt package -f -m --auto-add-overlay \
  -M $T/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  $S -A src/main/assets \
  -J $T/gen --extra-packages "${P#:}" \
  -F $T/resources.ap_
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/gen -name R.java)
