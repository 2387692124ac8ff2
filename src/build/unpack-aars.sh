#!/usr/bin/env bash
# usage: unpack-aars.sh JAR_TOOL AAR_DIR CLASSES_DIR
#   Every AAR_DIR/*.aar is expanded to AAR_DIR/<name>/ (res/, AndroidManifest.xml, classes.jar ...), and the classes
#   of its classes.jar and libs/*.jar are expanded into CLASSES_DIR (target/classes or target/test-classes), which puts
#   them on the compile and test class path: Maven itself never puts an AAR there.
set -euo pipefail
JAR=$1 AAR_DIR=$2 CLASSES=$3
mkdir -p "$CLASSES"
CLASSES=$(cd "$CLASSES" && pwd)
shopt -s nullglob
for aar in "$AAR_DIR"/*.aar; do
  aar=$(cd "$(dirname "$aar")" && pwd)/$(basename "$aar")
  d=${aar%.aar}
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && "$JAR" xf "$aar")
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$CLASSES" && "$JAR" xf "$j")
  done
done
rm -rf "$CLASSES/META-INF/MANIFEST.MF"
