#!/usr/bin/env bash
# Runs before Maven: fetches the AndroidX AARs (scripts/libs.xml), merges their classes into
# target/android-libs.jar (the pom's system-scope dependency), compiles src/main/res with every
# AAR's res through Debian's aapt into R.java and resources.ap_, and writes Robolectric's
# test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/libs" "$T/aar" "$T/gen" "$T/test-config"
mvn -q -B -f scripts/libs.xml dependency:copy-dependencies -DoutputDirectory="$T/libs"
mkdir -p "$T/aar/classes" "$T/gen/r" "$T/test-config/com/android/tools"
res_args=() packages=()
for f in "$T"/libs/*; do
  name=$(basename "$f")
  case "$name" in
    kotlin-stdlib-*|annotations-13.0.jar) continue ;;
    *.jar) (cd "$T/aar/classes" && unzip -qo "$f" -x 'META-INF/*') ;;
    *.aar)
      dir="$T/aar/${name%.aar}"
      unzip -qo "$f" -d "$dir"
      [ -f "$dir/classes.jar" ] && (cd "$T/aar/classes" && unzip -qo "$dir/classes.jar" -x 'META-INF/*')
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
      fi ;;
  esac
done
(cd "$T/aar/classes" && jar cf "$T/android-libs.jar" .)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$T/gen/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=app.alarmclock.wakeup
PROPS
