#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, their
# resources are compiled with the project's own by aapt, which writes the R classes and the
# resource table that the tests load.
set -e
t=target; mkdir -p $t/classes
for f in $t/aar/*.aar; do
  d=${f%.aar}; rm -rf $d; mkdir -p $d
  (cd $d && jar xf ../$(basename $f) classes.jar AndroidManifest.xml res)
  [ -f $d/classes.jar ] && (cd $t/classes && jar xf ../../$d/classes.jar)
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  $(for d in $t/aar/*/res; do [ -n "$(ls $d)" ] && echo -S $d; done) -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages com.weather.mapsdk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar/*/AndroidManifest.xml | paste -sd:) -F $t/resources.ap_
