#!/bin/bash
# Maven puts no AAR on a class path: unpack each AAR's classes.jar (and libs/*.jar) into the
# class output, and keep its res/, R.txt and manifest for aapt (build/aapt.sh).
set -e
target="$1"
unpack() { # aar-dir classes-dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    out="$target/aar-res/$name"
    [ -f "$out/.done" ] && [ -d "$2/android" -o -d "$2/androidx" -o -d "$2/com" ] && continue
    rm -rf "$out"; mkdir -p "$out" "$2"
    unzip -q -o "$aar" -d "$out"
    for jar in "$out/classes.jar" "$out"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    touch "$out/.done"
  done
}
unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"
