#!/bin/bash
# Runs in Maven's generate-sources phase (pom.xml, exec-maven-plugin):
# 1. copies src/main/java, less the files listed in left-out.txt, to target/app-src, and builds the native
#    stand-ins of stubs/native into target/native;
# 2. unpacks each AAR that maven-dependency-plugin copied to target/aars: its classes.jar (and libs/*.jar)
#    into target/aar-classes, which then stands as the whole of target/classes (so no class compiled from a file
#    now left out stays behind), its res/ for aapt;
# 3. runs Debian's aapt on the manifest and src/main/res plus the AARs' res/: R classes for every R package the
#    code imports (target/generated-sources/r) and the resource package that Robolectric reads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

# 1. sources less left-out.txt
rm -rf $T/app-src
mkdir -p $T
cp -r src/main/java $T/app-src
sed -e 's/#.*//' -e 's/[[:space:]]*$//' left-out.txt | { grep -v '^$' || true; } | while read -r f; do
  rm -f "$T/app-src/${f#src/main/java/}"
done

# 1b. native stand-ins: each stubs/native/NAME.c becomes target/native/libNAME.so (the tests' java.library.path)
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p $T/native
for c in stubs/native/*.c; do
  gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" -o "$T/native/lib$(basename "$c" .c).so" "$c"
done
# Debian's libjpeg-turbo stands for the jpeg and turbojpeg libraries that NativeReducerLoader loads first
for l in jpeg.so.62 turbojpeg.so.0; do
  ln -sf "$(gcc -print-file-name=lib$l)" "$T/native/lib${l%%.so*}.so"
done

# 2. AARs
mkdir -p $T/aar $T/aar-classes
[ -s $T/framework-attrs.txt ] || aapt dump resources "$FRAMEWORK" | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\).*/\1/p' > $T/framework-attrs.txt
stamp=$(cksum < build/fix_res.py)
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  # unpacked once; again when build/fix_res.py changes
  [ "$(cat "$dir/.done" 2>/dev/null)" = "$stamp" ] && continue
  rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && jar xf "$OLDPWD/$aar")
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd $T/aar-classes && jar xf "$OLDPWD/$j" && rm -rf META-INF/MANIFEST.MF)
  done
  [ -d "$dir/res" ] && python3 build/fix_res.py "$dir/res" $T/framework-attrs.txt
  echo "$stamp" > "$dir/.done"
done

rm -rf $T/classes
cp -al $T/aar-classes $T/classes

# 3. aapt
res_args=(-S src/main/res)
pkgs=()
for dir in $T/aar/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
pkgs+=($(sed -e 's/#.*//' build/r-packages.txt))
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf $T/generated-sources/r
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -A src/main/assets "${res_args[@]}" -I "$FRAMEWORK" \
  -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_

# Robolectric reads the manifest and resources from here (its binary resources mode).
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.pelvaro.Receiver
PROPS
