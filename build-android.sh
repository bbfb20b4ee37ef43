#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources). Expects the AAR files copied by
# maven-dependency-plugin into target/aars/ (main), target/class-aars/ (main, classes only: the
# androidx parts that play-services-tasks brings) and target/test-aars/ (test-only).
#  1. unpacks each AAR into a folder beside it and puts its classes.jar (and libs/*.jar) on the
#     class path by extracting it into target/classes (main) or target/test-classes (test-only);
#  2. runs aapt over the app's and every library's res/ -> R.java for the app and for each
#     library package, plus target/resources.ap_ (compiled resources + binary manifest);
#  3. writes the Robolectric build-system properties file onto the test class path.
set -euo pipefail
BASE=$1
OUT=$2
APP_PACKAGE=$3
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK_RES" ] || {
  echo "need Debian packages: apt-get install aapt android-framework-res" >&2; exit 1; }

extract_classes() {  # $1 = folder of AAR files, $2 = class output folder
  mkdir -p "$2"
  for file in "$1"/*.aar; do
    aar=${file%.aar}/
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
extract_classes "$OUT/aars" "$OUT/classes"
extract_classes "$OUT/class-aars" "$OUT/classes"
if [ -d "$OUT/test-aars" ]; then extract_classes "$OUT/test-aars" "$OUT/test-classes"; fi

res_dirs=(-S "$BASE/src/main/res")   # first -S wins on conflicts: app overrides libraries
packages=()
for aar in "$OUT"/aars/*/; do
  if [ -d "$aar/res" ]; then res_dirs+=(-S "$aar/res"); fi
  # a library whose R.txt is empty never references its R class
  if [ -s "$aar/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$OUT/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${res_dirs[@]}" -I "$FRAMEWORK_RES" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -J "$OUT/generated-sources/r" -F "$OUT/resources.ap_"

mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
