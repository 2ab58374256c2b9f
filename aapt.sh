#!/bin/sh
# Run by pom.xml before compiling: unpacks each AAR (classes into target/classes), then Debian's aapt
# makes R.java (target/r) and the resources apk that Robolectric reads, from the app's res and the AARs'.
set -e
cd target
mkdir -p aar-x classes r
res= pkgs=
for a in aar/*.aar; do
    d=aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
    [ -d "$d/res" ] && res="$res -S $d/res"
    pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J r --extra-packages "${pkgs#:}" -F resources.ap_
