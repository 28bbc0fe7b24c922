#!/usr/bin/env bash
# Compila os recursos com o aapt do Debian: desempacota os AARs copiados pelo Maven (o classes.jar
# de cada um vai para target/classes), gera target/recursos.apk, que o Robolectric lê, e as
# classes R das bibliotecas em target/gen. O R do app é o de src/main/java.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf target/aar-x target/gen
mkdir -p target/aar-x target/gen target/classes target/test-classes/com/android/tools
pastas=()
pacotes=()
for aar in target/aar/*.aar; do
    d=target/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        unzip -q -o "$d/classes.jar" -d target/classes
    fi
    if [ -d "$d/res" ]; then
        # O aapt 1 não aceita a forma curta <id name="x"/>
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        pastas+=(-S "$d/res")
        pacotes+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${pastas[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pacotes[*]}")" \
    -F target/recursos.apk -J target/gen
rm target/gen/com/example/admpedidos/R.java
cat > target/test-classes/com/android/tools/test_config.properties <<FIM
android_resource_apk=$PWD/target/recursos.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.admpedidos
FIM
