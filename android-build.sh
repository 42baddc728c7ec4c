#!/usr/bin/env bash
# Android build steps that Maven lacks: unpacks the AARs that maven-dependency-plugin copied into
# target/aar (their classes into target/classes), makes R with one aapt run over src/main/res and
# the AARs' resources, writes BuildConfig and Robolectric's test_config.properties.
# Usage: android-build.sh <build type> [<the app's manifest, which aapt and Robolectric read>]
set -euo pipefail
cd "$(dirname "$0")"
build_type=${1:-release}
app_manifest=${2:-src/main/AndroidManifest.xml}
target=target
r_dir=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$r_dir/com/minevel" "$target/test-classes/com/android/tools"
res_args=()
packages=com.minevel.aideal:com.syleza.qg
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done

# The token service's class is replaced by the stand-in in stubs/firebase.
rm -f "$target"/classes/com/google/firebase/messaging/FirebaseMessaging.class

aapt package -f -m --auto-add-overlay -M "$app_manifest" -I "$framework" \
  -S src/main/res "${res_args[@]}" --extra-packages "$packages" \
  -J "$r_dir" -F "$target/resources.ap_"

cat > "$r_dir/com/minevel/BuildConfig.java" <<EOF
package com.minevel;

public final class BuildConfig {
    public static final String BUILD_TYPE = "$build_type";
}
EOF

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/$app_manifest
android_custom_package=com.minevel.aideal
EOF
