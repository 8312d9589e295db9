#!/bin/bash
# Android part of the Maven build (called by maven-antrun-plugin with the build directory):
# unpacks the AARs, puts their classes on the class paths, links the resources with aapt into R
# classes and resources.ap_, writes Robolectric's test_config.properties and builds the native
# stand-ins of stubs/native with gcc.
set -e
T=$1; A=$T/aars; TC=$A/test-classes
mkdir -p "$T/classes" "$TC/com/android/tools" "$T/generated-sources/r" "$T/native"
for f in "$A"/*.aar; do
  d=${f%.aar}
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$f" -d "$d"; }
  [ -f "$d/classes.jar" ] || continue
  case $(basename "$d") in monitor|espresso-idling-resource) out=$TC;; *) out=$T/classes;; esac
  [ -f "$d.unpacked" ] || { unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$out"; touch "$d.unpacked"; }
done
pkgs=$(for d in "$A"/*/; do case $(basename "$d") in monitor|espresso-idling-resource) continue;; esac
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"; done | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$A/appcompat-v7/res" -S "$A/support-compat/res" -S "$A/coordinatorlayout/res" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$pkgs" -F "$T/resources.ap_"
cat > "$TC/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.lormeren.android.zwt
PROPS
# keystore of the TLS transports (pjsua2 stand-in and SIP server stand-in), self-signed for 127.0.0.1
[ -f "$T/sip-tls.p12" ] || keytool -genkeypair -alias sip -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1 -storetype PKCS12 -storepass changeit -keystore "$T/sip-tls.p12" 2>/dev/null
JDK=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
for c in stubs/native/*.c; do
  [ -f "$c" ] || continue
  so=$T/native/lib$(basename "$c" .c).so
  [ "$so" -nt "$c" ] || gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" -o "$so" "$c"
done
