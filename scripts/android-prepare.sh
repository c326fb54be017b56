#!/usr/bin/env bash
# Does here what the Android Gradle plugin does elsewhere: puts the AARs' classes on the compile and
# test classpath, builds the resources with Debian's aapt (app first, then each library), generates the
# libraries' R classes and tells Robolectric where the manifest and the resource package are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/gen-r" "$T/test-manifest"
mkdir -p "$T/aar" "$T/gen-r" "$T/classes" "$T/test-classes/com/android/tools" "$T/test-manifest"

unpack() { # $1 aar, $2 where its classes go
    local d="$T/aar/$(basename "$1" .aar)"
    mkdir -p "$d" && unzip -qo "$1" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    echo "$d"
}

res=(-S src/main/res); pkgs=()
for aar in "$T"/aar-main/*.aar; do
    d=$(unpack "$aar" "$T/classes")
    if [ -d "$d/res" ]; then
        # aapt v1 knows neither the short <id name=""/> form nor API 31's android:lStar
        { grep -rlE '<id name=|lStar' "$d/res" || true; } | xargs -r sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d'
        res+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for aar in "$T"/aar-test/*.aar; do
    [ -f "$T/aar-main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes" > /dev/null
done

# The test manifest adds the activity that compose ui-test hosts its content in; Robolectric reads it.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
    src/main/AndroidManifest.xml > "$T/test-manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$T/test-manifest/AndroidManifest.xml" "${res[@]}" \
    -A src/main/assets -I "$FRAMEWORK" -F "$T/resources.ap_" -J "$T/gen-r" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --non-constant-id
# The committed R.java stays the app's R (res/values/public.xml pins its ids).
rm -f "$T/gen-r/me/fenrolin/kasa/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$T/test-manifest/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=me.fenrolin.kasa
PROPS
