#!/usr/bin/env bash
# Run by Maven before compiling: puts each AAR's classes into target/classes, where the compiler and
# the tests find them, and links with Debian's aapt the app's and the AARs' res/ into the libraries'
# R classes (target/generated-sources/r) and the resource package that Robolectric loads.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes generated-sources/r
res=() packages=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -d classes
  [ -d "$dir/res/values" ] || continue
  # aapt 1 reads a values id only in its <item type="id"> form.
  sed -i 's/<id name=/<item type="id" name=/' "$dir"/res/values/*.xml
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
# The app's own R is the committed src/main/java/com/drariro/monsterwalk/R.java.
rm generated-sources/r/com/drariro/monsterwalk/R.java
