#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path and makes R and the
# resources package with Debian's aapt; Robolectric finds them through test_config.properties.
# Arguments: basedir, build directory, framework-res.apk.
set -e
base=$1; target=$2; framework=$3
aars=$target/aars; classes=$target/classes; testclasses=$target/test-classes
mkdir -p "$classes" "$testclasses/com/android/tools" "$target/generated-sources/r"
res=(); packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"; mkdir "$dir"; (cd "$dir" && jar xf "$aar")
  case $(basename "$aar") in androidx.test*) out=$testclasses ;; *) out=$classes ;; esac
  if [ -f "$dir/classes.jar" ]; then (cd "$out" && jar xf "$dir/classes.jar"); fi
  [ "$out" = "$testclasses" ] && continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.example.jones.musicaux
PROPS
