#!/usr/bin/env bash
# Links the app's, Capacitor's and the AARs' resources with Debian's aapt, puts the AARs' classes on the
# class path and tells Robolectric where the linked resources are. Run by Maven (generate-sources).
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
target="$base/target"
capacitor="$base/node_modules/@capacitor/android/capacitor/src/main"
framework=/usr/share/android-framework-res/framework-res.apk
work="$target/aar-unpacked"
rm -rf "$work" "$target/generated-sources/aapt" "$target/merged-assets"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt" "$target/merged-assets"

res_args=(-S "$base/src/main/res" -S "$capacitor/res")
packages=(com.getcapacitor.android)

unpack() { # $1 = aar, $2 = where its classes go
  local name dir
  name=$(basename "$1" .aar)
  dir="$work/$name"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$1")
  for jarfile in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jarfile" ] && (cd "$2" && jar xf "$jarfile")
  done
  rm -rf "$2/META-INF"
  echo "$dir"
}

for aar in "$target"/aar-files-test/*.aar; do
  # Test-only AARs (Robolectric's androidx.test); the app's own are handled below.
  [ -f "$aar" ] && [ ! -f "$target/aar-files/$(basename "$aar")" ] && unpack "$aar" "$target/test-classes" >/dev/null
done

for aar in "$target"/aar-files/*.aar; do
  dir=$(unpack "$aar" "$target/classes")
  if [ -d "$dir/res" ]; then
    mkdir -p "$work/res-patched"
    patched="$work/res-patched/$(basename "$dir")"
    cp -r "$dir/res" "$patched"
    find "$patched" -path '*/values*' -name '*.xml' -exec sed -i \
      -e '/<attr name="android:lStar"/d' \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$patched")
  fi
  if [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

cp -r "$capacitor/assets/." "$target/merged-assets/"
if [ -d "$base/src/main/assets" ]; then
  cp -r "$base/src/main/assets/." "$target/merged-assets/"
fi

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -A "$target/merged-assets" \
  -I "$framework" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/aapt" \
  -F "$target/resources.ap_"

# The app's R.java is kept by hand: aapt's copy must agree with it, then is dropped.
generated="$target/generated-sources/aapt/com/mivitor/myuptodate/R.java"
python3 - "$base/src/main/java/com/mivitor/myuptodate/R.java" "$generated" <<'PY'
import re, sys
def ids(path):
    found, kind = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+) \{", line)
        if m:
            kind = m.group(1)
        m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
        if m and kind:
            found[(kind, m.group(1))] = int(m.group(2), 16)
    return found
kept, made = ids(sys.argv[1]), ids(sys.argv[2])
wrong = [f"R.{k}.{n}: {hex(v)} != {hex(made[(k, n)])}" for (k, n), v in kept.items() if (k, n) in made and made[(k, n)] != v]
if wrong:
    sys.exit("resource ids differ from R.java:\n" + "\n".join(wrong))
PY
rm -f "$generated"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.mivitor.myuptodate
PROPS
