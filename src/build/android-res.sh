#!/usr/bin/env bash
# Android resource step. exec-maven-plugin runs it in generate-sources, after maven-dependency-plugin
# has written the list of AAR files (all scopes, transitive) to target/android/aars.txt and unpacked
# the framework resources to link against to target/framework-res/.
#   1. unpacks each AAR to target/aars/<name>/ and rewrites its res/ for aapt v1 (FixAarRes.java);
#   2. unzips the AARs' classes.jar and libs/*.jar into target/classes, so that kotlinc, javac and
#      the test class path see them (Maven itself puts no AAR on a class path);
#   3. runs Debian's aapt over the app's res/ plus every AAR's res/: R.java for the app package and,
#      with --extra-packages, for every library package (same ids), plus the binary resources.ap_;
#   (the app's assets and the AARs' are merged into target/android/assets)
#   4. writes com/android/tools/test_config.properties, through which Robolectric finds the
#      manifest, the resource APK and the package.
# 1-3 are skipped while nothing they read has changed (R.java then keeps its timestamp); when the
# set of AARs, the framework or the fixer changes, target/aars and target/classes are made anew.
# usage: android-res.sh <basedir> <builddir> <framework resources: folder or framework-res.apk> <package of R> [more packages that get an R, colon-separated]
# (the manifest's package is the application id; R is made in the code's package, as a namespace would)
set -euo pipefail
BASE=$1 OUT=$2 FW=$3 RPKG=$4 MORE_R=${5:-}
AARS=$OUT/aars GEN=$OUT/generated-sources/r ANDROID=$OUT/android
CFG=$OUT/generated-test-resources/android/com/android/tools
MANIFEST=$BASE/src/main/AndroidManifest.xml RES=$BASE/src/main/res ASSETS=$BASE/src/main/assets
STAMP=$ANDROID/.done
mkdir -p "$ANDROID" "$CFG"

# API level of the framework = versionCode of its manifest ('aapt dump badging' segfaults on a folder)
api=$(( $(aapt dump xmltree "$FW" AndroidManifest.xml \
  | sed -n 's/.*android:versionCode([^)]*)=(type 0x10)\(0x[0-9a-f]*\).*/\1/p') + 0 ))
[ "$api" -gt 0 ] || { echo "android-res: cannot read framework resources $FW" >&2; exit 1; }
mapfile -t aar_files < <(tr ':' '\n' < "$ANDROID/aars.txt" | sed '/^$/d' | sort)
state=$(printf '%s\n' "framework $FW API $api" "fixer $(md5sum < "$BASE/src/build/FixAarRes.java")" \
  "${aar_files[@]}")

changed=$(find "$MANIFEST" "$RES" "$ASSETS" "$BASE/src/build" -newer "$STAMP" -print -quit 2>/dev/null || true)
if [ -f "$STAMP" ] && [ -z "$changed" ] && [ "$(cat "$STAMP")" = "$state" ] && [ -d "$GEN" ]; then
  echo "android-res: up to date"
else
  rm -f "$STAMP"
  if [ "$(cat "$AARS/.state" 2>/dev/null)" != "$state" ]; then
    # 1. + 2. unpack every AAR, fix its res/, put its classes into target/classes
    rm -rf "$AARS" "$OUT/classes"
    mkdir -p "$AARS" "$OUT/classes"
    aapt dump resources "$FW" 2>/dev/null \
      | sed -n 's/^ *spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' \
      | sort -u > "$ANDROID/framework-attrs.txt"
    for a in "${aar_files[@]}"; do
      d=$AARS/$(basename "$a" .aar)
      unzip -qo "$a" -d "$d"
      # classes (META-INF/*.kotlin_module stays: kotlinc needs it for top-level functions)
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$OUT/classes" || [ $? -eq 1 ]; fi  # 1: a warning (an empty jar)
      done
    done
    rm -f "$OUT/classes/META-INF/MANIFEST.MF"
    # aapt2-only syntax -> aapt v1 syntax; with an older framework, drop what it lacks
    java "$BASE/src/build/FixAarRes.java" "$AARS" "$api" "$ANDROID/framework-attrs.txt"
    echo "$state" > "$AARS/.state"
  fi

  # 3. aapt: the app's res/ first (it wins), then the AARs'; library packages from their manifests
  args=(-M "$MANIFEST") pkgs=()
  if [ -d "$RES" ]; then args+=(-S "$RES"); fi
  # the app's assets and the AARs' (e.g. the device-names database), merged as a build would
  rm -rf "$ANDROID/assets" && mkdir -p "$ANDROID/assets"
  for a in "${aar_files[@]}"; do
    d=$AARS/$(basename "$a" .aar)
    if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$ANDROID/assets/"; fi
  done
  if [ -d "$ASSETS" ]; then cp -r "$ASSETS/." "$ANDROID/assets/"; fi
  args+=(-A "$ANDROID/assets")
  for a in "${aar_files[@]}"; do
    d=$AARS/$(basename "$a" .aar)
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    if [ -d "$d/res" ]; then
      args+=(-S "$d/res")
      if [ -n "$p" ]; then pkgs+=("$p"); fi
    elif [ -n "$p" ] && [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" | grep -ac "${p//.//}/R\\$" > /dev/null; then
      pkgs+=("$p")   # no res/ of its own, but its code reads its R (resources of its dependencies)
    fi
  done
  extra=$(printf '%s\n' "${pkgs[@]}" ${MORE_R//:/ } | sort -u | paste -sd: -)
  rm -rf "$GEN" && mkdir -p "$GEN"
  cmd=(aapt package -f -m --auto-add-overlay "${args[@]}" -I "$FW" -J "$GEN" --custom-package "$RPKG"
       --extra-packages "$extra" -F "$ANDROID/resources.ap_")
  printf '%q ' "${cmd[@]}" > "$ANDROID/aapt-command.txt"
  "${cmd[@]}"
  echo "$state" > "$STAMP"
  echo "android-res: ${#aar_files[@]} AARs; aapt (framework API $api) made R for the app and" \
       "${#pkgs[@]} library packages; command in $ANDROID/aapt-command.txt"
fi

# 4. Robolectric's build-system configuration
{
  echo "android_merged_manifest=$MANIFEST"
  echo "android_resource_apk=$ANDROID/resources.ap_"
  echo "android_merged_assets=$ANDROID/assets"
  echo "android_custom_package=$RPKG"
} > "$CFG/test_config.properties"
