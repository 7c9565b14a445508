#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library aars onto the class folders,
# makes R with Debian's aapt from the app's, the stand-ins' and the aars' resources, and hands
# the compiled resources and the manifest to Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=(com.heinrichreimersoftware.materialdrawer)
for a in $t/aar/*.aar $t/aar-test/*.aar; do
    name=$(basename "$a" .aar)
    [[ $a == $t/aar-test/* && -e $t/aar/$name.aar ]] && continue
    out=$t/classes
    [[ $a == $t/aar-test/* ]] && out=$t/test-classes
    d=$t/aar-x/$name
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [[ -f $j ]] && unzip -qo "$j" -d $out
    done
    [[ $out == $t/classes ]] || continue
    [[ -d $d/res ]] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=me.selbemex.elevator
EOF
