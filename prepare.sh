# Run by Maven before compiling: fetches Capacitor Android, puts each AAR's classes.jar in
# target/classes and makes R and the resources apk that Robolectric reads, with Debian's aapt.
set -e
cd target
[ -d package ] || { npm pack -q @capacitor/android@6.2.1 && tar xzf capacitor-android-6.2.1.tgz; }
cap=package/capacitor/src/main
mkdir -p classes/com/android/tools gen
res=() pkgs=com.getcapacitor.android
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf $d && mkdir $d && (cd $d && jar xf ../../$a && cd ../../classes && jar xf ../$d/classes.jar)
  [ -d $d/res ] || continue
  # aapt (API 29) knows neither the <id name=…/> shorthand nor android:lStar.
  grep -rlE '<id name=|lStar' $d/res | xargs -r sed -i -E 's/<id name=("[^"]*")/<item type="id" name=\1/; s/ android:lStar="[^"]*"//; /name="android:lStar"/d'
  res+=(-S $d/res) pkgs+=:$(sed -nE 's/.*package="([^"]*)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S $cap/res "${res[@]}" -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $pkgs -J gen -F classes/res.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.talmerex.mobile\n' \
  "$PWD/../src/main/AndroidManifest.xml" "$PWD/classes/res.apk" > classes/com/android/tools/test_config.properties
