#!/usr/bin/env bash
# Run by Maven (process-resources). Unpacks the AARs in target/aar: their classes go to target/classes; one aapt run
# packs the app's resources with theirs into target/resources.ap_ (Robolectric loads it) and writes the
# libraries' R classes, which are compiled into target/classes. The committed R.java stays the app's R.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-x gen && mkdir -p aar-x classes gen
res=() pkgs=()
for aar in aar/*.aar; do
  d=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d classes; fi
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  if [ -d "$d/res" ]; then
    # aapt 1 knows neither <id name=".."/> nor android:lStar (API 31)
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/name="android:lStar"/name="android_lStar" format="float"/g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -r gen/com/zenrira/app
javac -nowarn -d classes $(find gen -name R.java)
