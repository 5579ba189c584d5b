#!/usr/bin/env bash
# Android code generation for the Maven build; exec-maven-plugin runs it in generate-sources,
# after maven-dependency-plugin copied the AARs into target/aar/{main,test} (phase initialize).
#
#  1. unzip each AAR; its classes.jar (and libs/*.jar) go into target/classes
#     (test AARs into target/test-classes), so kotlinc, javac and surefire all see them
#  2. aidl: src/main/aidl/**/*.aidl -> target/generated-sources/aidl
#  3. aapt: app res + every AAR's res -> R.java for the app package and for each library
#     package (target/generated-sources/r) and target/resources.apk (compiled resources)
#  4. target/test-classes/com/android/tools/test_config.properties for Robolectric
#  5. target/src-main: the sources to compile, src/main/java and stubs/lib (the stand-ins for
#     outside libraries), less the files named in build/leave-out.txt
#
# Environment (set by the pom): BASEDIR TARGET APP_PACKAGE FRAMEWORK_RES
# Tools: aapt, aidl, unzip and /usr/share/android-framework-res/framework-res.apk (setup.sh).
set -euo pipefail

: "${BASEDIR:?}" "${TARGET:?}" "${APP_PACKAGE:?}"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets
AIDL_SRC=$BASEDIR/src/main/aidl
EXPLODED=$TARGET/aar/exploded
GEN_R=$TARGET/generated-sources/r
GEN_AIDL=$TARGET/generated-sources/aidl
CLASSES=$TARGET/classes
TEST_CLASSES=$TARGET/test-classes
RES_APK=$TARGET/resources.apk

for tool in aapt aidl unzip; do
  command -v "$tool" >/dev/null || { echo "android-gen: $tool not found: run build/setup.sh" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-gen: $FRAMEWORK_RES not found: run build/setup.sh" >&2; exit 1; }

rm -rf "$EXPLODED" "$GEN_R" "$GEN_AIDL"
mkdir -p "$EXPLODED/main" "$EXPLODED/test" "$GEN_R" "$GEN_AIDL" "$CLASSES" "$TEST_CLASSES"

# ---- 1. explode AARs, put their classes on the class path --------------------------------
explode() { # $1 = main|test, $2 = output classes dir
  local kind=$1 out=$2 aar name dir
  shopt -s nullglob
  for aar in "$TARGET/aar/$kind"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$EXPLODED/$kind/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
      unzip -qo "$dir/classes.jar" -d "$out"
    fi
    for jar in "$dir"/libs/*.jar; do
      unzip -qo "$jar" -d "$out"
    done
  done
  shopt -u nullglob
}
explode main "$CLASSES"
explode test "$TEST_CLASSES"

# ---- 2. aidl ----------------------------------------------------------------------------
if [ -d "$AIDL_SRC" ]; then
  while IFS= read -r -d '' f; do
    echo "+ aidl -I$AIDL_SRC -o$GEN_AIDL $f"
    aidl -I"$AIDL_SRC" -o"$GEN_AIDL" "$f"
  done < <(find "$AIDL_SRC" -name '*.aidl' -print0)
fi

# ---- 3. aapt ----------------------------------------------------------------------------
# Resource directories: the app's first; with several -S, aapt gives the first match
# precedence. Libraries: those named in AAR_PRIORITY first (dependents before their
# dependencies), then the rest alphabetically.
AAR_PRIORITY=${AAR_PRIORITY:-"design appcompat-v7 recyclerview-v7 constraint-layout"}
res_args=(-S "$APP_RES")
asset_args=()
[ -d "$APP_ASSETS" ] && asset_args+=(-A "$APP_ASSETS")
declare -A seen=()
ordered=()
for want in $AAR_PRIORITY; do
  for dir in "$EXPLODED"/main/*; do
    name=$(basename "$dir")
    case "$name" in *."$want"-[0-9]*) ordered+=("$dir"); seen[$dir]=1;; esac
  done
done
for dir in "$EXPLODED"/main/*; do
  [ -n "${seen[$dir]:-}" ] || ordered+=("$dir")
done

extra_packages=()
for dir in "${ordered[@]}"; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ -d "$dir/assets" ] && [ -n "$(ls -A "$dir/assets")" ]; then
    asset_args+=(-A "$dir/assets")
  fi
  # An R class for each library whose code reads its own <package>.R (as Gradle would give
  # it); libraries that never touch their R get none, which keeps javac and kotlinc fast.
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  # (grep -c, not grep -q: under pipefail, -q's early exit kills unzip with SIGPIPE)
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && [ -f "$dir/classes.jar" ]; then
    refs=$(unzip -p "$dir/classes.jar" | grep -caF "${pkg//.//}/R\$" || true)
    if [ "${refs:-0}" -gt 0 ]; then extra_packages+=("$pkg"); fi
  fi
done
extra_args=()
extra=""
if [ ${#extra_packages[@]} -gt 0 ]; then
  extra=$(printf '%s\n' "${extra_packages[@]}" | sort -u | paste -sd: -)
  extra_args=(--extra-packages "$extra")
fi

rm -f "$RES_APK"
set -x
aapt package -f -m \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" \
  ${asset_args[@]+"${asset_args[@]}"} \
  --auto-add-overlay \
  ${extra_args[@]+"${extra_args[@]}"} \
  -J "$GEN_R" \
  -F "$RES_APK"
{ set +x; } 2>/dev/null

# ---- 4. Robolectric's build-system properties --------------------------------------------
# Robolectric 4.18.1 reads android_merged_manifest, android_resource_apk and
# android_custom_package from /com/android/tools/test_config.properties (nothing else).
mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$RES_APK
android_custom_package=$APP_PACKAGE
EOF
echo "android-gen: R classes for $APP_PACKAGE ${extra//:/ }; $RES_APK: $(stat -c %s "$RES_APK") bytes"

# ---- 5. the sources to compile: src/main/java + stubs/lib, less build/leave-out.txt -----------
SRC_MAIN=$TARGET/src-main
rm -rf "$SRC_MAIN"
mkdir -p "$SRC_MAIN"
cp -r "$BASEDIR/src/main/java/." "$SRC_MAIN/"
if [ -d "$BASEDIR/stubs/lib" ]; then
  (cd "$BASEDIR/stubs/lib" && find . \( -name '*.java' -o -name '*.kt' \) -exec cp --parents {} "$SRC_MAIN/" \;)
fi
if [ -f "$BASEDIR/build/leave-out.txt" ]; then
  sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$BASEDIR/build/leave-out.txt" | while IFS= read -r left; do
    if [ -n "$left" ]; then rm -f "$SRC_MAIN/$left"; fi
  done
fi
echo "android-gen: $(find "$SRC_MAIN" -type f | wc -l) source files in $SRC_MAIN"
