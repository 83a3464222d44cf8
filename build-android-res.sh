#!/usr/bin/env bash
# Compile Android resources with Debian's aapt (aapt1) for Robolectric binary-resource tests.
# Called by Maven (exec-maven-plugin, phase generate-sources); see pom.xml.
#
#   build-android-res.sh BASEDIR BUILD_DIR AAR_LIST TEST_AAR_LIST APP_PACKAGE
#
# AAR_LIST / TEST_AAR_LIST: ':'-separated .aar paths written by dependency:build-classpath
# (compile-scope AARs / test-only AARs), in Maven resolution order (dependents before their
# dependencies), which is also used as the resource-overlay precedence order.
#
# Produces, under BUILD_DIR:
#   aar/<artifact>/          unpacked AARs
#   classes/                 classes.jar (+ libs/*.jar) of every compile-scope AAR (seen by javac and surefire)
#   test-classes/            classes.jar of every test-only AAR (e.g. androidx.test:monitor from Robolectric)
#   generated-sources/aapt/  R.java for the app package and for every library package
#   resources.ap_            compiled resources: resources.arsc, binary XML, AndroidManifest.xml, assets
#   generated-test-resources/aapt/com/android/tools/test_config.properties   (read by Robolectric)
set -euo pipefail

BASEDIR=$1
OUT=$2
AAR_LIST=$3
TEST_AAR_LIST=$4
APP_PACKAGE=$5

AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

if ! command -v "$AAPT" >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "build-android-res.sh: needs Debian's aapt and framework-res.apk:" >&2
  echo "  apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
ASSETS=$BASEDIR/src/main/assets
UNPACK=$OUT/aar
GEN=$OUT/generated-sources/aapt
CLASSES=$OUT/classes
TEST_CLASSES=$OUT/test-classes
TESTCFG_DIR=$OUT/generated-test-resources/aapt/com/android/tools
APK=$OUT/resources.ap_

# unzip is faster; the JDK's jar tool is the fallback.
extract() { # archive destdir   (archive path must be absolute)
  mkdir -p "$2"
  if command -v unzip >/dev/null 2>&1; then
    unzip -q -o "$1" -d "$2"
  else
    (cd "$2" && jar xf "$1")
  fi
}

read_list() { # file -> AARS array
  AARS=()
  if [ -s "$1" ]; then
    IFS=':' read -r -a AARS < "$1" || true   # the file has no trailing newline
  fi
}

rm -rf "$UNPACK" "$GEN" "$APK"
mkdir -p "$UNPACK" "$GEN" "$CLASSES" "$TEST_CLASSES" "$TESTCFG_DIR"

# Test-only AARs: classes only.
read_list "$TEST_AAR_LIST"
for aar in "${AARS[@]}"; do
  [ -n "$aar" ] || continue
  d=$UNPACK/$(basename "$aar" .aar)
  extract "$aar" "$d"
  [ -f "$d/classes.jar" ] && extract "$d/classes.jar" "$TEST_CLASSES"
done
rm -f "$TEST_CLASSES/META-INF/MANIFEST.MF"

# Compile-scope AARs: classes + resources.
RES_ARGS=()
PKGS=()
read_list "$AAR_LIST"
for aar in "${AARS[@]}"; do
  [ -n "$aar" ] || continue
  d=$UNPACK/$(basename "$aar" .aar)
  extract "$aar" "$d"
  [ -f "$d/classes.jar" ] && extract "$d/classes.jar" "$CLASSES"
  for j in "$d"/libs/*.jar; do
    [ -f "$j" ] && extract "$j" "$CLASSES"
  done
  [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
  # The library's code refers to <its package>.R when it has resources (non-empty R.txt / res/).
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -f "$CLASSES/META-INF/MANIFEST.MF"

ARGS=(package -f -m --auto-add-overlay
      -M "$MANIFEST" -I "$FRAMEWORK_RES" -J "$GEN" -F "$APK")
[ -d "$APP_RES" ] && ARGS+=(-S "$APP_RES")   # first -S wins: the app overrides libraries
ARGS+=("${RES_ARGS[@]}")
[ -d "$ASSETS" ] && ARGS+=(-A "$ASSETS")
if [ ${#PKGS[@]} -gt 0 ]; then
  ARGS+=(--extra-packages "$(IFS=':'; echo "${PKGS[*]}")")
fi

"$AAPT" "${ARGS[@]}"

# Robolectric (binary resources) only needs android_resource_apk: the manifest and the assets
# are read from the .ap_. The other keys are informational.
cat > "$TESTCFG_DIR/test_config.properties" <<EOF
android_resource_apk=$APK
android_merged_manifest=$MANIFEST
android_merged_assets=$ASSETS
android_custom_package=$APP_PACKAGE
EOF

echo "build-android-res.sh: ${#AARS[@]} AARs, R for ${#PKGS[@]} library packages, $(du -h "$APK" | cut -f1) $APK"
