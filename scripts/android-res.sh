#!/usr/bin/env bash
# The Android build steps Maven has no plugin for, run by the pom in generate-sources:
# - the classes of each AAR onto the class path (target/classes, test-only ones to target/test-classes);
# - the app's resources linked with the AARs' ones by Debian's aapt2 into the resource apk Robolectric
#   reads, with the libraries' R classes as sources; the hand-written R.java must agree with aapt2's ids;
# - Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
W=$T/aapt-work
rm -rf "$W" "$T/generated-sources/aapt"
mkdir -p "$W/aar" "$W/flat" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"

unjar() { # jar, class folder; META-INF keeps the Kotlin module files that find top-level functions
  unzip -q -o "$1" -d "$2"
}

unpack() { # aar file, class folder
  local dir="$W/aar/$(basename "$1" .aar)"
  mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unjar "$dir/classes.jar" "$2"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unjar "$jar" "$2"; done
  return 0
}

packages=()
libs=()
for aar in "$T"/aar/main/*.aar; do
  unpack "$aar" "$T/classes"
  dir="$W/aar/$(basename "$aar" .aar)"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # framework-res.apk is API 29 and has no android:lStar (API 31).
    find "$dir/res" -name '*.xml' -exec sed -i '/<attr name="android:lStar"/d' {} +
    aapt2 compile --dir "$dir/res" -o "$W/flat/$(basename "$aar" .aar).zip"
    libs+=(-R "$W/flat/$(basename "$aar" .aar).zip")
  fi
done
for aar in "$T"/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

aapt2 compile --dir src/main/res -o "$W/flat/app.zip"
aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml -o "$T/resources.ap_" \
  --java "$W/gen" --auto-add-overlay --warn-manifest-validation \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" "$W/flat/app.zip" "${libs[@]}"

# R.java is written by hand: every id it gives must be the one aapt2 gave.
fields() {
  local cls="" line
  while IFS= read -r line; do
    if [[ $line =~ class\ ([a-z]+)\ \{ ]]; then cls=${BASH_REMATCH[1]}
    elif [[ $line =~ int\ ([A-Za-z0-9_]+)\ ?=\ ?(0x[0-9a-fA-F]+|[0-9]+)\; ]]; then
      printf '%s.%s=%d\n' "$cls" "${BASH_REMATCH[1]}" "${BASH_REMATCH[2]}"
    fi
  done < "$1" | sort
}
missing=$(comm -23 <(fields src/main/java/ru/solnenex/klee/R.java) <(fields "$W/gen/ru/solnenex/klee/R.java"))
if [ -n "$missing" ]; then
  echo "R.java ids that aapt2 gave otherwise or not at all:" >&2
  echo "$missing" >&2
  exit 1
fi
rm "$W/gen/ru/solnenex/klee/R.java"
cp -r "$W/gen/." "$T/generated-sources/aapt/"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=ru.solnenex.klee
EOF
