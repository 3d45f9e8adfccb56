#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin) after copy-dependencies has put the AARs into target/aar.
# Maven puts no AAR on a class path, and AARs ship no R classes though their code reads them. This unpacks
# each AAR's classes into target/classes, links the app's and the AARs' resources with aapt2 into
# target/resources.ap_ (read by Robolectric) and compiles the AARs' R classes. aapt2's own R for
# com.example.apkxima is dropped: the committed R.java is the app's R class.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf unpacked flat r-java && mkdir -p unpacked flat r-java classes
for aar in aar/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "unpacked/$name"
    unzip -qo "unpacked/$name/classes.jar" -d classes
    if [ -d "unpacked/$name/res" ]; then
        # Debian's framework-res.apk is API 29 and lacks android:attr/lStar (API 31), which androidx.core's
        # ColorStateListItem styleable names; that one entry is left out so the link succeeds.
        find "unpacked/$name/res" -name values.xml -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
        aapt2 compile --dir "unpacked/$name/res" -o "flat/$name.zip"
    fi
done
aapt2 compile --dir ../src/main/res -o app-res.zip
aapt2 link -o resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
    --manifest ../src/main/AndroidManifest.xml --auto-add-overlay \
    --extra-packages androidx.core:androidx.activity:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup \
    --java r-java app-res.zip -R flat/*.zip
rm r-java/com/example/apkxima/R.java
javac --release 17 -d classes $(find r-java -name R.java)
