#!/usr/bin/env bash
# Called by the pom before compiling: puts the AARs' classes on the class path and links the app's
# resources with theirs (Debian's aapt), giving target/resources.ap_ and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
res=(-S src/main/res)
packages=()
for aar in target/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir=target/aar/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  classes=target/classes
  [ "$scope" = test ] && classes=target/test-classes
  mkdir -p "$classes" && unzip -qo "$dir/classes.jar" -d "$classes"
  [ "$scope" = test ] && continue
  if [ -d "$dir/res" ]; then
    # aapt1 reads ids only as <item type="id" .../>
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"/<item type="id" name="\1"/g' {} +
    res+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  # androidx.fragment's R is committed with the app's.
  [ "$package" = androidx.fragment ] || packages+=("$package")
done
out=target/generated-sources/r
rm -rf "$out" && mkdir -p "$out"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -F target/resources.ap_ -m -J "$out" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R is committed; the one aapt wrote for it is not used.
rm -rf "$out/me"
