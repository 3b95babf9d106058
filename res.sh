#!/bin/bash
# Run by pom.xml after Maven copies the AARs to target/aar: unpacks their classes into target/aar/classes
# and links their resources and src/main/res with Debian's aapt2, giving R in target/r and
# target/resources.ap_ for Robolectric.
set -e
cd target/aar
rm -rf classes flat ../r && mkdir -p classes flat
for a in *.aar; do
  rm -rf x && unzip -qo "$a" -d x
  [ -f x/classes.jar ] && unzip -qo x/classes.jar -d classes
  [ -d x/res ] && aapt2 compile --dir x/res -o "flat/${a%.aar}.zip"
done; rm -rf x
aapt2 compile --dir ../../src/main/res -o ../app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest ../../src/main/AndroidManifest.xml \
  -A ../../src/main/assets --java ../r --auto-add-overlay -o ../resources.ap_ $(printf -- '-R %s ' flat/*.zip ../app.zip) \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.recyclerview:androidx.savedstate
