#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks each aar that target/deps lists, its classes into
# target/classes and its res/ as an overlay, then aapt writes R for the app and every aar package
# into target/gen and the compiled resources and manifest into target/res.apk.
set -e
t=target
mkdir -p $t/aar $t/gen $t/classes
overlays=
packages=
for aar in $(sed -n 's/.*:aar=//p' $t/deps | sort -u); do
  d=$t/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'; fi
  fi
  if [ -d "$d/res" ]; then overlays="$overlays -S $d/res"; fi
  if [ -f "$d/R.txt" ]; then packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"; fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $overlays -J $t/gen -F $t/res.apk
