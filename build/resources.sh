#!/usr/bin/env bash
# Android build step that Maven runs in generate-sources: puts the AARs' classes on the class path,
# makes R for the app and the AAR packages with Debian's aapt, and writes the resource apk and the
# test_config.properties that Robolectric reads.
#   $1  Maven's build directory (target)
set -euo pipefail
T=$(readlink -f "$1")
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
A=$T/aar
rm -rf "$A" "$T/generated-sources/r"
mkdir -p "$A" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" src/main/assets
res=()
pkgs=()
for scope in main test; do
  out=$T/classes
  [ "$scope" = test ] && out=$T/test-classes
  for f in "$T/aars/$scope"/*.aar; do
    [ -f "$f" ] || continue
    d=$A/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d "$out" 2>/dev/null
    done
    [ "$scope" = test ] && continue
    # The old support library's res clashes with androidx res: only its classes are taken.
    case $(basename "$d") in com.android.support.*) continue ;; esac
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt 1 reads neither <id name=".."/> nor a format on android: attrs, nor "@id/" for a new id.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
        -e 's#<attr name="android:lStar"/>##g' {} +
      find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
# The bundled player files read their SDK's R.
pkgs+=(com.longtailvideo.jwplayer)
extra=$(IFS=:; echo "${pkgs[*]}")
{ aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$extra" 2>&1; } | { grep -v 'nothing matches overlay' || true; }
# android:lStar (API 31) is unknown to the API 29 framework-res: androidx.core reads it under the
# index of its own lStar attr.
find "$T/generated-sources/r" -name R.java -exec sed -i -E \
  's/(public static( final)? int ColorStateListItem_lStar\s*=\s*([0-9]+);)/\1 public static\2 int ColorStateListItem_android_lStar = \3;/' {} +
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$(readlink -f src/main/AndroidManifest.xml)
android_custom_package=ru.fensazo.android
EOF
