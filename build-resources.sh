#!/bin/bash
# Called by Maven (generate-sources): unpacks the AARs that target/aars holds, puts their classes on the class
# path and links the app's and their resources with Debian's aapt into R.java and target/resources.ap_.
set -e
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
for aar in $T/aars/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    [ -d "$d" ] && continue
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    out=$T/classes; case "$d" in */monitor-*|*/espresso-*) out=$T/test-classes;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out -x 'META-INF/*'; done
    # aapt 1 reads older resource syntax only
    if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
        find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
done
apk=$T/resources.ap_
if [ -f $apk ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml $T/aar -newer $apk -print -quit)" ]; then
    exit 0
fi
res=() pkgs=()
for d in $T/aar/*/; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -d "$d/res" ] && [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -J $T/generated-sources/r -F $apk --extra-packages "$extra"
