#!/bin/bash
# Build step: unpacks the support library's AARs (their classes into the build's classes, their res
# for aapt), then has Debian's aapt make R.java and the resource apk from src/main/res.
set -e
out=$1
mkdir -p "$out/classes" "$out/generated-sources/r"
for aar in "$out"/aar/*.aar; do
	dir="${aar%.aar}"
	rm -rf "$dir"
	unzip -q -o "$aar" -d "$dir"
	if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$out/classes"; fi
done
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.appcompat:android.support.compat \
	-M src/main/AndroidManifest.xml -S src/main/res \
	-S "$out/aar/com.android.support.appcompat-v7/res" -S "$out/aar/com.android.support.support-compat/res" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J "$out/generated-sources/r" -F "$out/resources.ap_"
