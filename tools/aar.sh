#!/bin/sh
# Puts the AndroidX AARs on the class paths and packs the app's resources with Debian's aapt
# (run by Maven in generate-sources; the AARs were copied to target/aar by maven-dependency-plugin).
set -e
T=target
if [ ! -f $T/aar/.unpacked ]; then
  for kind in main test; do
    out=$T/classes; [ $kind = test ] && out=$T/test-classes
    mkdir -p $out
    for aar in $T/aar/$kind/*.aar; do
      d=$T/aar/x/$(basename "$aar" .aar)
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
      [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out || true
      # aapt 1 reads neither <id name=""/> nor the android:lStar attribute of newer platforms.
      [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/lStar/d' {} +
    done
  done
  touch $T/aar/.unpacked
fi
# public.xml pins each id of the hand-written R.java to its number.
mkdir -p $T/pub/values $T/gen
awk '/static final class/ { type = $5 } /public static int/ { sub(";", "", $6); printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, $4, $6 }' \
  src/main/java/ro/gallario/app/R.java | grep -v 'type="raw"' > $T/pub.entries
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'; cat $T/pub.entries; echo '</resources>'; } > $T/pub/values/public.xml
res="-S src/main/res -S $T/pub"; pkgs=""
for d in $T/aar/x/*; do
  if [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
    res="$res -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    pkgs="$pkgs${pkgs:+:}$p"
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $res \
  -F $T/resources.ap_ -m -J $T/gen --extra-packages "$pkgs"
# The app keeps its hand-written R.java; the libraries' R classes are compiled here.
rm -f $T/gen/ro/gallario/app/R.java
find $T/gen -name R.java > $T/gen/list
javac -nowarn -d $T/classes @$T/gen/list
