#!/usr/bin/env bash
# Android build steps Maven has no plugin for: puts the classes of the AARs (copied to target/aar by
# maven-dependency-plugin) on the class path, and runs aapt to make R.java and the resource package
# (.ap_) that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    # test-only AARs (androidx.test) go to the test class path
    case "$name" in androidx.test*) out="$target/test-classes" ;; *) out="$target/classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # exit code 11: a jar that holds nothing but META-INF
        [ ! -f "$jar" ] || unzip -qq -o "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
    fi
done

# The page scripts that the web page serves from assets: the app's own (src/main/assets) and two
# libraries taken from the npm registry.
mkdir -p "$target/assets" "$target/npm"
cp -r src/main/assets/. "$target/assets/"
fetch() { # package, file in the package, asset name
    if [ ! -f "$target/npm/$3" ]; then
        (cd "$target/npm" && tar -xzf "$(npm pack --silent "$1")" -O "package/$2" > "$3.part" && mv "$3.part" "$3")
    fi
    cp "$target/npm/$3" "$target/assets/$3"
}
fetch vue@2.1.8 dist/vue.js vue-2.1.8.js
fetch underscore@1.13.6 underscore-min.js underscore-min.js
assets=(-A "$target/assets")
# The manifest that the host runs: the app's, with the application part of the sign-in service's
# (its stand-in in stubs/) merged in before the app's closing tag.
{ sed '/<\/application>/,$d' src/main/AndroidManifest.xml
  sed -n '/<application>/,/<\/application>/{//!p}' stubs/server/AndroidManifest.xml
  sed -n '/<\/application>/,$p' src/main/AndroidManifest.xml; } > "$target/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$target/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
    "${assets[@]}" -I "$framework" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$target/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.kaiyuanrm.app
PROPS
