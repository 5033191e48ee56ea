#!/usr/bin/env bash
# Run by Maven at generate-sources (pom.xml). Unpacks the AARs that Maven copied to target/aars,
# puts their classes on the class path (target/classes; files already there, such as the stubs'
# compiled classes, are kept), links the app's and the libraries' resources with Debian's aapt into
# R.java and target/resources.ap_, and keeps this machine's OpenCV JNI library as
# target/natives/libopencv_java4.so.
set -euo pipefail
t=target
mkdir -p $t/classes $t/natives $t/generated-sources/r
res=()
pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  rm -rf "$d"
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qn "$jar" -d $t/classes; fi
  done
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
case "$(uname -m)" in
  aarch64|arm64) arch=ARMv8 ;;
  *) arch=x86_64 ;;
esac
cp $t/openpnp/nu/pattern/opencv/linux/$arch/libopencv_java*.so $t/natives/libopencv_java4.so
