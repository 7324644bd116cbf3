#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar (classes into the class path,
# resources and package names for aapt), then links the app's resources with Debian's aapt: it writes
# R.java for the app and for each library package (but androidx.core, whose R is in src/main/java)
# and target/SolEtUmbra.ap_, the resource package Robolectric loads.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/classes $T/aar-test-classes $T/generated-sources/r
RES=(); PKGS=()
for kind in main test; do
  for aar in $T/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); dir=$T/aar/x/$name
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    out=$T/classes; [ $kind = test ] && out=$T/aar-test-classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out
    [ $kind = main ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # this aapt takes no <id name=".."/> in a values file
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item name="\1" type="id"/>#g' {} +
      RES+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != androidx.core ] && PKGS+=("$pkg")
  done
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${RES[@]}" -A src/main/assets ${EXTRA:+--extra-packages $EXTRA} \
  -I $FRAMEWORK -F $T/SolEtUmbra.ap_
