#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved, compiles all resources with Debian's aapt,
# and writes Robolectric's test_config.properties.
#   $1 = project base dir, $2 = build dir (target), $3 = app package,
#   $4 = own extra packages that get an R too (colon-separated)
set -euo pipefail
BASE=$1; OUT=$2; APP_PKG=$3; OWN_EXTRA=${4:-}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install -y android-framework-res" >&2; exit 1; }

AAR_DIR=$OUT/aar
mkdir -p "$AAR_DIR" "$OUT/classes" "$OUT/test-classes/com/android/tools" "$OUT/generated-sources/aapt"

# Lists written by maven-dependency-plugin:build-classpath (path-separator ':').
main_aars=$(tr ':' '\n' < "$OUT/aars-main.txt" | grep -v '^$' || true)
test_aars=$(tr ':' '\n' < "$OUT/aars-test.txt" | grep -v '^$' || true)

res_args=(); pkgs=()
# aapt v1 (Android 10) rejects some things newer AAR resources contain; rewrite them
# to equivalent forms. android:lStar (API 31) is unknown to the API-29 framework:
# it is dropped here and its R.styleable index is aliased after aapt ran (see below).
sanitize() {
  [ -d "$1/res" ] || return 0
  find "$1/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:([^"]*)"#<attr name="android:\1"#g' \
    -e 's#<attr name="android:([^"]*)" format="[^"]*"#<attr name="android:\1"#g' \
    -e '/<attr name="android:lStar"[[:space:]]*\/>/d'
  { grep -rlZ 'android:lStar' "$1/res" || true; } | xargs -0 -r sed -i -E 's#android:lStar="[^"]*"##g'
}
extract() { # $1 = aar, $2 = classes dir
  local aar=$1 dest=$2 name d
  name=$(basename "$aar" .aar); d=$AAR_DIR/$name
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qq -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qq -o "$j" -d "$dest"; fi
    done
    rm -rf "$dest/module-info.class" "$dest/META-INF/versions"
    sanitize "$d"
    touch "$d/.done"
  fi
  echo "$d"
}
for aar in $main_aars; do
  d=$(extract "$aar" "$OUT/classes")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for aar in $test_aars; do
  case " $main_aars " in *" $aar "*) continue;; esac
  extract "$aar" "$OUT/test-classes" >/dev/null
done

# Minimal manifest merge: AAR manifests are not merged (no tool for that here), except
# Firebase's component registrars, which FirebaseApp finds only through the
# ComponentDiscoveryService meta-data of the (merged) manifest.
MANIFEST=$OUT/merged/AndroidManifest.xml; mkdir -p "$OUT/merged"
regs=$(for aar in $main_aars; do cat "$AAR_DIR/$(basename "$aar" .aar)/AndroidManifest.xml"; done \
  | grep -o 'android:name="com\.google\.firebase\.components:[^"]*"' | sort -u || true)
if [ -n "$regs" ]; then
  block='    <service android:name="com.google.firebase.components.ComponentDiscoveryService" android:exported="false">'
  for r in $regs; do block+=$'\n'"      <meta-data $r android:value=\"com.google.firebase.components.ComponentRegistrar\"/>"; done
  block+=$'\n''    </service>'
  awk -v b="$block" '/<\/application>/ { print b } { print }' "$BASE/src/main/AndroidManifest.xml" > "$MANIFEST"
else
  cp "$BASE/src/main/AndroidManifest.xml" "$MANIFEST"
fi

extra=$(printf "%s\n" ${OWN_EXTRA//:/ } "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -S "$BASE/src/main/res" -A "$BASE/src/main/assets" "${res_args[@]}" \
  -I "$FRAMEWORK" -m -J "$OUT/generated-sources/aapt" --extra-packages "$extra" \
  -F "$OUT/resources.ap_"

# androidx.core's code reads R.styleable.ColorStateListItem_android_lStar; the attribute
# was dropped above, so alias the field to the app-namespace lStar index (same meaning).
# Also drop aapt's javadoc from the R files: they are most of their size.
find "$OUT/generated-sources/aapt" -name R.java -print0 | xargs -0 sed -i -E \
  -e '/^[[:space:]]*\/\*\*/,/\*\//d' \
  -e 's/^([[:space:]]*public static (final )?int )ColorStateListItem_lStar( *= *[0-9]+;)/&\n\1ColorStateListItem_android_lStar\3/'

cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_merged_assets=$BASE/src/main/assets
android_custom_package=$APP_PKG
PROPS
