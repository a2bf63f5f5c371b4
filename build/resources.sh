#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that copy-dependencies left in target/aar:
# their classes go onto the class paths (test-only ones into test-classes), their res/ into
# Debian's aapt, which makes R for com.dalrotix.lib and the resources apk that Robolectric runs on.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar/x $t/generated-sources/r
mkdir -p $t/aar/x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for aar in $t/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    out=$t/test-classes
    [ -e "$t/aar/main/$name.aar" ] && out=$t/classes
    d=$t/aar/x/$name
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    if [ -d "$d/res" ]; then
        # aapt 1 does not know aapt2's <id name="x"/> shorthand.
        { grep -rlZ '<id name=' "$d/res" || true; } | xargs -0 -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
rm -rf $t/aar/main $t/aar/test
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
    -I $fw --extra-packages "$extra" -J $t/generated-sources/r
# The host app's manifest (the example's) names the application class and theme that Robolectric uses.
aapt package -f --auto-add-overlay -M example/AndroidManifest.xml "${res[@]}" -I $fw -F $t/test-classes/resources.apk
echo "android_resource_apk=$PWD/$t/test-classes/resources.apk" > $t/test-classes/com/android/tools/test_config.properties
