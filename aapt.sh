#!/usr/bin/env bash
# Run by the pom in generate-sources. Maven resolves the AARs but puts none on a class path: this
# unpacks each one that it copied to target/aars, puts its classes into target/classes, and runs
# aapt over the app's resources and theirs, writing R (app and library packages) and the resources
# apk that Robolectric reads.
set -euo pipefail
t=target
res=(-S src/main/res)
mkdir -p $t/classes $t/generated-sources/r
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
        mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'; fi
    fi
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.apk \
    --extra-packages android.support.design:android.support.transition:android.support.v7.appcompat:android.support.v7.cardview:android.support.v7.recyclerview:com.google.android.gms.base:com.google.android.gms.common
