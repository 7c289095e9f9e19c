#!/bin/sh
# Usage: android-res.sh <build dir> <jar tool>   (run by Maven from the project base dir)
# Unzips each AAR that maven-dependency-plugin copied to <build dir>/aar (and aar-test),
# extracts its classes.jar into classes/ (test-only AARs: test-classes/), which Maven puts
# on the compile and test class paths, and links the app's and the AARs' res/ in one aapt
# run: R.java for the app and every AAR package with resources, plus resources.ap_.
set -eu
T=$1 JAR=$2
if command -v unzip >/dev/null; then x() { unzip -qo "$1" -d "$2"; }   # fast path
else x() { mkdir -p "$2" && (cd "$2" && "$JAR" xf "$1"); }; fi        # JDK fallback
unpack() { # <aar> <classes dir>
  rm -rf "${1%.aar}" && x "$1" "${1%.aar}" && x "${1%.aar}/classes.jar" "$2"
}
for a in "$T"/aar-test/*.aar; do unpack "$a" "$T/test-classes"; done
set --  # collects "-S <aar res dir>" pairs
PKGS=
for a in "$T"/aar/*.aar; do
  unpack "$a" "$T/classes"
  d=${a%.aar}
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    set -- "$@" -S "$d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "$@" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -A src/main/assets -J "$T/generated-sources/r" --extra-packages "${PKGS#:}" -F "$T/resources.ap_"
