#!/bin/sh
# The build's resource step: the AARs' classes onto the class path, all resources through aapt.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/gen $t/assets $t/res && mkdir -p $t/gen $t/classes $t/res $t/assets
cp -r $cap/assets/. src/main/assets/. $t/assets
res="-S src/main/res" pkgs=com.getcapacitor.android
for a in $t/aar/*.aar; do
  d=$t/res/$(basename $a .aar)
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/res ] || continue
  # Debian's aapt reads no <id> tag, and its framework has no android:lStar.
  find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
  res="$res -S $d/res"
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -S $cap/res -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen --extra-packages $pkgs -F $t/resources.ap_
rm -r $t/gen/style # the app's R.java is the first commit's
