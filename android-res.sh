#!/bin/sh
# Build glue, run by Maven in generate-sources: installs Capacitor from npm, unpacks the AARs'
# classes onto the class paths and links all resources with Debian's aapt into
# target/resources.ap_, which Robolectric reads.
set -e
cd "$(dirname "$0")"
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d "$CAP" ] || npm ci --no-audit --no-fund
rm -rf $T/aar $T/assets $T/generated-sources/r
mkdir -p $T/aar $T/assets $T/generated-sources/r $T/classes $T/test-classes/com/android/tools

RES="-S src/main/res -S $CAP/res"
PKGS=
for a in $T/aar-main/*.aar $T/aar-test/*.aar; do
    n=$T/aar/$(basename "$a" .aar)
    mkdir -p $n && unzip -qo "$a" -d $n
    case "$a" in */aar-test/*) unzip -qo $n/classes.jar -d $T/test-classes; continue ;; esac
    unzip -qo $n/classes.jar -d $T/classes
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $n/AndroidManifest.xml)"
    [ -d $n/res ] || continue
    # aapt1 knows <item type="id">, not aapt2's <id> tag.
    find $n/res -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    RES="$RES -S $n/res"
done

cp -r src/main/assets/. $CAP/assets/native-bridge.js $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
    -I /usr/share/android-framework-res/framework-res.apk -A $T/assets -F $T/resources.ap_ \
    -J $T/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "${PKGS#:}"

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
PROPS
