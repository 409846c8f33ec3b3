#!/usr/bin/env bash
# Android resource step for a Maven build without the Android SDK (Debian's aapt + framework-res.apk).
#
# Input: target/aars/main.txt and target/aars/test.txt, written by maven-dependency-plugin:list
# (includeTypes=aar, outputAbsoluteArtifactFilename=true): the resolved AARs of compile+runtime scope
# and of test scope (e.g. androidx.test:monitor), with their paths in the local Maven repository.
# Output:
#   - every AAR unzipped to target/aars/{main,test}/<groupId>.<artifactId>-<version>/, res/ patched for aapt v1;
#   - classes.jar and libs/*.jar of the main AARs extracted into target/classes, of the test AARs into
#     target/test-classes (both already on javac's and surefire's class paths);
#   - target/resources.ap_ : app res + assets + every AAR's res, compiled against framework-res.apk (API 29);
#   - target/generated-sources/r : R.java for the app package and an R.java for every AAR package;
#   - target/generated-test-resources/robolectric/com/android/tools/test_config.properties.
#
# Usage: aapt.sh <basedir> <builddir> <framework-res.apk> <app-package> [more R packages]
#   each library R.<type> is an empty subclass of the app's R.<type>, so the big R.java is compiled
#   once (static fields resolve through the superclass).
set -euo pipefail

BASEDIR=$(cd "$1" && pwd)
BUILD=$2
case "$BUILD" in /*) ;; *) BUILD="$BASEDIR/$BUILD" ;; esac
FRAMEWORK=$3
APP_PKG=$4
# more packages whose R the code names (space separated), made like a library package's
EXTRA_R_PKGS=${5:-}

MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
APP_RES="$BASEDIR/src/main/res"
APP_ASSETS="$BASEDIR/src/main/assets"
SELF="$BASEDIR/src/build/aapt.sh"
AARS="$BUILD/aars"
GEN_R="$BUILD/generated-sources/r"
GEN_TEST_RES="$BUILD/generated-test-resources/robolectric"
APK="$BUILD/resources.ap_"
STAMP="$BUILD/aapt.stamp"

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install -y android-framework-res" >&2; exit 1; }

# unzip_to <zip> <dir>  (unzip is much faster than one JVM per archive; jar is the fallback)
unzip_to() {
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

# fix_res <res-dir>: rewrite aapt2-era XML that Debian's aapt (v1) rejects
fix_res() {
  find "$1" -path '*/values*/*.xml' -type f -print0 | xargs -0 -r perl -0pi -e '
    # <id name="x"/>  ->  <item type="id" name="x"/>   (aapt: "Found tag id where item is expected")
    s{<id(\s+name="[^"]*")\s*/>}{<item type="id"$1/>}g;
    s{<id(\s+name="[^"]*")\s*>\s*</id>}{<item type="id"$1/>}g;
    # <attr format="float" name="android:alpha"/> in a declare-styleable: drop the format
    # (aapt: Attribute "android:alpha" has already been defined)
    s{(<attr\b[^>]*?)\s+format="[^"]*"([^>]*?name="android:)}{$1$2}g;
    s{(<attr\b[^>]*?name="android:[^"]*"[^>]*?)\s+format="[^"]*"}{$1}g;
    # <dimen name="x">30%</dimen> -> a fraction item (aapt: "Fraction types not allowed"; material >= 1.6)
    s{<dimen\s+name="([^"]*)"\s*>\s*(-?[0-9.]+%p?)\s*</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
  '
}

# aar_list <list-file>: "<dir-name> <path.aar>" per AAR in a dependency:list output file
aar_list() {
  [ -f "$1" ] || return 0
  local line coords path
  while IFS= read -r line; do
    case "$line" in *:/*.aar*) ;; *) continue ;; esac
    line=${line#"${line%%[![:space:]]*}"}
    coords=${line%%:/*}
    path=/${line#*:/}
    path=${path%% *}
    echo "${coords%%:*}.$(basename "$path" .aar) $path"
  done < "$1" | sort
}

# sync_aars <main|test> <classes-dir>: unzip the listed AARs, extract their jars into <classes-dir>.
# When the set of AARs differs from the last run, start over (also <classes-dir>, so that no class
# of a removed or replaced AAR stays behind; javac then recompiles the project's sources).
sync_aars() {
  local kind=$1 classes=$2 list sig name path
  list=$(aar_list "$AARS/$kind.txt")
  sig="$AARS/$kind.sig"
  if [ -f "$sig" ] && [ "$(cat "$sig")" = "$list" ]; then return 0; fi
  CHANGED=1
  rm -rf "${AARS:?}/$kind" "$sig" "$classes"
  mkdir -p "$AARS/$kind" "$classes"
  [ -n "$list" ] || { : > "$sig"; return 0; }
  while read -r name path; do
    unzip_to "$path" "$AARS/$kind/$name"
    if [ -d "$AARS/$kind/$name/res" ]; then fix_res "$AARS/$kind/$name/res"; fi
    for jar in "$AARS/$kind/$name/classes.jar" "$AARS/$kind/$name"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip_to "$jar" "$classes"; fi
    done
  done <<< "$list"
  rm -rf "$classes/META-INF"
  echo "$list" > "$sig"
}

CHANGED=0
sync_aars main "$BUILD/classes"
sync_aars test "$BUILD/test-classes"

# Robolectric's build-system properties: read from the test class path
mkdir -p "$GEN_TEST_RES/com/android/tools"
cat > "$GEN_TEST_RES/com/android/tools/test_config.properties" <<EOF
# written by src/build/aapt.sh; the keys Robolectric 4.18.1 reads (DefaultManifestFactory)
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PKG
EOF

# Up to date? (same AARs, nothing in the app's res/assets/manifest or this script newer)
if [ "$CHANGED" = 0 ] && [ -f "$STAMP" ] && [ -f "$APK" ] && [ -d "$GEN_R" ] &&
   [ -z "$(find "$MANIFEST" "$APP_RES" "$SELF" "$FRAMEWORK" $([ -d "$APP_ASSETS" ] && echo "$APP_ASSETS") \
           -newer "$STAMP" -print -quit)" ]; then
  echo "aapt: up to date ($APK)"
  exit 0
fi
rm -f "$STAMP"

# Resource dirs (the app's first: highest priority) and the packages of the main AARs
res_args=(-S "$APP_RES")
pkgs=()
for d in "$AARS"/main/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ]; then pkgs+=("$pkg"); fi
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    res_args+=(-S "$d/res")
  fi
done
for pkg in $EXTRA_R_PKGS; do pkgs+=("$pkg"); done
if [ ${#pkgs[@]} -gt 0 ]; then mapfile -t pkgs < <(printf '%s\n' "${pkgs[@]}" | sort -u); fi

# aapt (v1) rejects a forward @id/x whose @+id/x comes later in the same file (aapt2 accepts it):
# declare every @+id of every res dir up front in a generated values file, passed as one more -S.
IDS_RES="$BUILD/aapt-ids/res"
rm -rf "$IDS_RES" && mkdir -p "$IDS_RES/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  for ((i = 1; i < ${#res_args[@]}; i += 2)); do
    grep -rhoE '@\+id/[A-Za-z0-9_.]+' --include='*.xml' "${res_args[$i]}" || true
  done | sed 's|@+id/||' | sort -u | sed 's|.*|  <item type="id" name="&"/>|'
  echo '</resources>'
} > "$IDS_RES/values/aapt_ids.xml"
res_args+=(-S "$IDS_RES")

asset_args=()
if [ -d "$APP_ASSETS" ]; then asset_args=(-A "$APP_ASSETS"); fi

rm -rf "$GEN_R"
mkdir -p "$GEN_R"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK" -J "$GEN_R" -F "$APK"

APP_R="$GEN_R/${APP_PKG//.//}/R.java"
# let the libraries' R.<type> classes extend the app's: make the app's nested classes non-final
sed -i -E 's/^(    public static) final (class [A-Za-z_]+ \{)/\1 \2/' "$APP_R"
mapfile -t types < <(sed -n -E 's/^    public static class ([A-Za-z_]+) \{.*/\1/p' "$APP_R")
for pkg in "${pkgs[@]}"; do
  dir="$GEN_R/${pkg//.//}"
  mkdir -p "$dir"
  {
    echo "/* generated by src/build/aapt.sh: fields are inherited from $APP_PKG.R */"
    echo "package $pkg;"
    echo "public final class R {"
    echo "    private R() {}"
    for t in "${types[@]}"; do
      echo "    public static class $t extends $APP_PKG.R.$t { }"
    done
    echo "}"
  } > "$dir/R.java"
done

touch "$STAMP"
echo "aapt: $(( ${#res_args[@]} / 2 )) res dirs, R for $APP_PKG + ${#pkgs[@]} library packages -> $APK"
