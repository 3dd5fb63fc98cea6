#!/usr/bin/env bash
# Called by Maven (generate-sources) from the project's root with the stand-in server's key password.
# 1. Unpacks each library AAR's classes onto the class path (test-only AARs onto the test class path).
# 2. Links src/main/res with every AAR's res/ by Debian's aapt into one resources apk for Robolectric,
#    and writes R.java for the app and each library package.
# 3. Makes the stand-in server's key pair, a trust store holding its certificate and a hosts file.
set -euo pipefail
password=$1
target=target
framework=/usr/share/android-framework-res/framework-res.apk
hosts="taxi-api.example"

tr ':' '\n' < $target/classpath-main.txt | grep '\.aar$' | sort -u > $target/aars-main.txt || true
tr ':' '\n' < $target/classpath-test.txt | grep '\.aar$' | sort -u | comm -23 - $target/aars-main.txt > $target/aars-test.txt || true

rm -rf $target/aar $target/res $target/generated-sources/r
mkdir -p $target/aar $target/res $target/classes $target/test-classes $target/generated-sources/r

# classes.jar and libs/*.jar of an AAR, unpacked into a class folder
unpack_classes() {
    local aar=$1 dest=$2 work=$target/aar/$(basename "$1" .aar)
    mkdir -p "$work"
    unzip -qo "$aar" -d "$work"
    for jar in "$work"/classes.jar "$work"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    rm -rf "$dest/module-info.class" "$dest/META-INF/versions" "$dest/META-INF/MANIFEST.MF"
}

# aapt 10 reads neither <id name> items, format= on android: attrs in declare-styleable, nor an
# @id/x used before its @+id/x; navigation graphs are linked as xml.
rewrite_res() {
    local from=$1 to=$2
    cp -r "$from" "$to"
    if [ -d "$to/navigation" ]; then
        mkdir -p "$to/xml"
        mv "$to"/navigation/* "$to/xml/"
        rmdir "$to/navigation"
    fi
    find "$to" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' \
        -e 's#"@id/#"@+id/#g' \
        -e 's#@navigation/#@xml/#g'
}

packages=""
res_args=()
while read -r aar; do
    unpack_classes "$aar" $target/classes
    work=$target/aar/$(basename "$aar" .aar)
    if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
        rewrite_res "$work/res" "$target/res/$(basename "$aar" .aar)"
        res_args+=(-S "$target/res/$(basename "$aar" .aar)")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)
        packages="$packages:$package"
    fi
done < $target/aars-main.txt
while read -r aar; do
    unpack_classes "$aar" $target/test-classes
done < $target/aars-test.txt

rewrite_res src/main/res $target/res/app
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $target/res/app "${res_args[@]}" \
    -I $framework -J $target/generated-sources/r --extra-packages "${packages#:}" -F $target/resources.ap_

mkdir -p $target/test-classes/com/android/tools
cat > $target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=es.telsato.ZGZsidustaxi4you
EOF

# The stand-in server's key pair is made on this machine, once per build folder
keys=$target/stub-server
if [ ! -f $keys/server.p12 ]; then
    mkdir -p $keys
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$hosts" \
        -ext "SAN=dns:$hosts,ip:127.0.0.1" -keystore $keys/server.p12 -storetype PKCS12 \
        -storepass "$password" -keypass "$password" 2>/dev/null
    keytool -exportcert -alias server -keystore $keys/server.p12 -storepass "$password" -file $keys/server.crt 2>/dev/null
    keytool -importcert -noprompt -alias server -file $keys/server.crt -keystore $keys/truststore.p12 \
        -storetype PKCS12 -storepass "$password" 2>/dev/null
fi
printf '127.0.0.1 localhost %s\n' "$hosts" > $keys/hosts
