#!/usr/bin/env bash
# Lo que Maven no hace con una app Android (lo llama pom.xml en generate-sources): desarma los AAR
# que copió dependency:copy-dependencies (sus clases a target/classes, las de los tests a
# target/test-classes), arma con aapt el APK de recursos y las clases R de las librerías, y deja el
# test_config.properties con el que Robolectric encuentra manifest y recursos.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

vRes=() vPkgs=()
for vAar in "$T"/aar-test/*.aar; do
  vName=$(basename "$vAar" .aar)
  vDir=$T/aar-x/$vName
  unzip -q -o "$vAar" -d "$vDir"
  # Las de la app a classes; las que solo piden los tests, a test-classes.
  vOut=$T/test-classes
  [ -f "$T/aar/$vName.aar" ] && vOut=$T/classes
  for vJar in "$vDir"/classes.jar "$vDir"/libs/*.jar; do
    [ -f "$vJar" ] && unzip -q -o "$vJar" -d "$vOut"
  done
  [ "$vOut" = "$T/classes" ] || continue
  if [ -d "$vDir/res" ]; then
    # aapt1 no acepta <id name="x"/>.
    find "$vDir/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    vRes+=(-S "$vDir/res")
  fi
  if [ -s "$vDir/R.txt" ]; then
    vPkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$vDir/AndroidManifest.xml" | head -n 1)")
  fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${vRes[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${vPkgs[*]}")" -J "$T/generated-sources/r" -F "$T/resources.apk"
# La R de la app es la escrita a mano en src/main/java.
rm -f "$T/generated-sources/r/com/seltero/turnos/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.seltero.turnos
EOF
