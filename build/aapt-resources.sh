#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied
# every AAR of the dependency tree (direct + transitive) into target/aars/.
#  1. puts each AAR's classes.jar (+ libs/*.jar) into target/classes (compile + test class path)
#  2. compiles app res + all AAR res with Debian's aapt -> target/resources.ap_, and R.java for the
#     app package and every AAR package (--extra-packages), all with the same ids; androidx.cardview
#     is left out: its R is in src/main/java
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail
base=$1 target=$2
fw=/usr/share/android-framework-res/framework-res.apk
for t in aapt unzip; do command -v $t >/dev/null || { echo "$t missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }; done
[ -f "$fw" ] || { echo "$fw missing: apt-get install -y android-framework-res" >&2; exit 1; }

classes=$target/classes gen=$target/generated-sources/aapt compat=$target/aapt-compat-res
mkdir -p "$classes" "$gen" "$compat/values" "$target/test-classes/com/android/tools"
# public android:attr names known to Debian's framework-res.apk (API 29)
known=$target/framework-attrs.txt
aapt dump resources "$fw" | sed -n 's#^ *spec resource 0x[0-9a-f]* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u > "$known"

res=(-S "$base/src/main/res") pkgs=() newer=()
for aar in "$target"/aars/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; unzip -qqo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qqo "$j" -d "$classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt (v1) does not know aapt2's shorthand <id name="x"/>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    # android:X attrs newer than API 29 (e.g. lStar): in <declare-styleable> swap them for a local
    # attr "android_X" (keeps the R.styleable field the AAR's code reads), drop style items
    for x in $(grep -rhoE 'name="android:[A-Za-z0-9_]+"' "$d/res" | sed 's/.*android:\([^"]*\)"/\1/' | sort -u | comm -23 - "$known"); do
      grep -rlE "name=\"android:$x\"" "$d/res" | xargs sed -i -e "s#<attr name=\"android:$x\"[^>]*/>#<attr name=\"android_$x\"/>#" -e "/<item name=\"android:$x\"/d"
      newer+=("$x")
    done
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  if [ -n "$p" ] && [ "$p" != androidx.cardview ]; then pkgs+=("$p"); fi
done
{ echo '<resources>'
  for x in $(printf '%s\n' "${newer[@]}" | sort -u); do
    echo "  <attr name=\"android_$x\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>"
  done
  echo '</resources>'; } > "$compat/values/compat_attrs.xml"
res+=(-S "$compat")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I "$fw" -J "$gen" -F "$target/resources.ap_" ${extra:+--extra-packages "$extra"}

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.solrarix.solncelk
PROPS
