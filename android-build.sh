#!/usr/bin/env bash
# Android build step that Maven has no plugin for, run by the pom at generate-sources:
# unpacks the AARs copied to target/aars (their classes into target/classes), mends the library
# resources that Debian's aapt 1 cannot read, and links src/main/res with them into R classes
# (target/generated-sources/r) and the resource apk that Robolectric loads (target/resources.ap_).
set -euo pipefail
T="$1"
B="$(cd "$(dirname "$0")" && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
EXTRA_PACKAGES=androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.constraintlayout.widget:androidx.coordinatorlayout:androidx.core:androidx.drawerlayout:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.recyclerview:androidx.savedstate:androidx.transition:androidx.viewpager2:com.google.android.material:com.bumptech.glide

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/aar-ids/values"

res_args=(-S "$B/src/main/res")
for aar in "$T"/aars/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$T/classes"
    done
    if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' \
            -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
        res_args+=(-S "$dir/res")
    fi
done

# Material's layouts refer to ids before they declare them: declare every @+id beforehand.
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' "$T/aar" --include='*.xml' | sort -u |
        sed -E 's#@\+id/(.*)#    <item type="id" name="\1"/>#'
    echo '</resources>'
} > "$T/aar-ids/values/ids.xml"
res_args+=(-S "$T/aar-ids")

aapt package -f -m --auto-add-overlay \
    -M "$B/src/main/AndroidManifest.xml" -I "$FRAMEWORK" "${res_args[@]}" \
    --extra-packages "$EXTRA_PACKAGES" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

# core reads android:lStar, which aapt 1 cannot link: give it the index of the library's lStar.
find "$T/generated-sources/r" -name R.java -exec sed -i -E \
    's/^([[:space:]]*public static (final )?int ColorStateListItem_)lStar([[:space:]]*=[[:space:]]*[0-9]+;)/&\n\1android_lStar\3/' {} +
