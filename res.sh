#!/bin/bash
# aapt over app + AAR resources; AAR classes, library R classes and Robolectric's test_config into target/classes
set -e; cd "$(dirname "$0")"; T=$PWD/target; C=$T/classes; S=(); P=()
rm -rf $T/gen; mkdir -p $T/gen $C/com/android/tools
for a in $T/aar/*.aar; do d=${a%.aar}; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $C
  [ -d $d/res ] && S+=(-S $d/res) && P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
# aapt1 rejects some newer library XML: <id name>, format= on android: attrs, forward @id refs
sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/"@id\//"@+id\//g' $T/aar/*/res/*/*.xml
# framework-res 29 lacks foregroundServiceType camera; Robolectric reads the manifest itself
sed 's/ android:foregroundServiceType="camera"//' src/main/AndroidManifest.xml >$T/AndroidManifest.xml
E=${P[*]:1}
aapt package -f --auto-add-overlay -M $T/AndroidManifest.xml -S src/main/res "${S[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F $T/res.apk -m -J $T/gen --custom-package $P --extra-packages ${E// /:}
javac -nowarn -d $C $(find $T/gen -name R.java)
printf 'android_resource_apk=%s/res.apk\nandroid_merged_manifest=%s/src/main/AndroidManifest.xml\n' $T $PWD >$C/com/android/tools/test_config.properties
