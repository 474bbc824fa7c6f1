#!/usr/bin/env bash
# Unzips each AAR that Maven copied to target/aar: classes.jar into the build's classes (androidx.test's
# into test-classes), res/ and assets/ to aapt. aapt makes R for tr.com.zalviro and each AAR package, and
# the resource package that Robolectric loads through com/android/tools/test_config.properties.
set -e
t=$1; fw=$2; gen=$t/generated-sources/r
mkdir -p $gen $t/classes $t/test-classes/com/android/tools $t/assets
res=(); pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aar/$(basename $a .aar); rm -rf $d; mkdir -p $d; unzip -qo $a -d $d
  if [[ $d == */androidx.test.* ]]; then unzip -qo $d/classes.jar -d $t/test-classes -x 'META-INF/*'; continue; fi
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes -x 'META-INF/*' || [ $? = 11 ]
  [ -d $d/assets ] && cp -r $d/assets/. $t/assets/
  if [ -d $d/res ]; then res+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)); fi
done
[ -d src/main/assets ] && cp -r src/main/assets/. $t/assets/
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $gen -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages $extra -A $t/assets -I $fw -F $t/zalviro.ap_
# the first commit holds tr.com.zalviro.Manifest: keep that one
rm -f $gen/tr/com/zalviro/Manifest.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=tr.com.zalviro\n' \
  $t/zalviro.ap_ $PWD/src/main/AndroidManifest.xml $t/assets > $t/test-classes/com/android/tools/test_config.properties
