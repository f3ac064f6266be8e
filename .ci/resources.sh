#!/usr/bin/env bash
# Unzips the copied AARs (classes into target/classes) and runs aapt to make R and the compiled resources.
set -euo pipefail
target=$1; aars=$target/aar
mkdir -p "$target/classes" "$target/generated-sources/r"
res=() pkgs=()
# The AARs under classes-only give their classes alone: their resources stay out of aapt and --extra-packages
for a in "$aars"/*.aar "$aars"/classes-only/*.aar; do
  d=${a%.aar}
  [[ -d $d ]] || { mkdir -p "$d"; unzip -qo "$a" -d "$d"; }
  [[ -f $d/classes.jar ]] && unzip -qo "$d/classes.jar" -d "$target/classes" -x 'META-INF/*'
  [[ $a == */classes-only/* ]] && continue
  [[ -d $d/res && -n $(ls -A "$d/res") ]] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [[ -s $d/R.txt && $p != androidx.cardview ]] && pkgs+=("$p")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/classes/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
