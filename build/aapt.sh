#!/usr/bin/env bash
# Unpacks the AARs, puts their classes on the class paths (the test ones on the tests' only) and links
# the app's resources with theirs: R for the app and every AAR, and the resource apk that Robolectric reads.
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=() packages=()
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    case $aar in
        */test-aars/*) unzip -qo "$dir/classes.jar" -d "$target/test-classes"; continue ;;
    esac
    unzip -qo "$dir/classes.jar" -d "$target/classes"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
