#!/bin/sh
# Unpacks the AndroidX and Material AARs, then links their resources and ours with Debian's aapt
# into R classes (target/generated-sources/r) and the resource APK Robolectric reads.
set -e
cd target
mkdir -p classes generated-sources/r
res="" packages=""
for aar in aar/*.aar; do
  dir="${aar%.aar}"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../$(basename "$aar")")
    [ -f "$dir/classes.jar" ] && (cd classes && jar xf "../$dir/classes.jar")
    if [ -d "$dir/res" ]; then
      for values in "$dir"/res/values/values.xml; do
        [ -f "$values" ] && sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/' \
          -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' "$values"
      done
      for layout in "$dir"/res/layout*/*.xml; do
        [ -f "$layout" ] && sed -i 's/"@id\//"@+id\//g' "$layout"
      done
    fi
  fi
  if [ -d "$dir/res" ]; then
    res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --extra-packages "${packages#:}" -F resources.ap_
