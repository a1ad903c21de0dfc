#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin): unpacks the AARs that maven-dependency-plugin
# copied to target/aar/MODE, extracts their classes into CLASSES and, for the main ones, runs
# Debian's aapt for R (the app's and each library package's) and target/resources.ap_.
# Usage: android-aar.sh main|test CLASSES
set -euo pipefail
mode=$1 classes=$2 target=$(pwd)/target
mkdir -p "$classes"
res=()
for aar in "$target/aar/$mode"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$classes" && jar xf "$jar"); fi
  done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res+=(-S "$dir/res"); fi
done
[ "$mode" = main ] || exit 0
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK_RES" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages android.support.compat:android.support.coordinatorlayout:android.support.v7.appcompat:pl.bclogic.pulsator4droid.library
