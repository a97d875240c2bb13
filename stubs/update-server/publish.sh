#!/usr/bin/env bash
# Stand-in for the update server: writes a release tree into OUT_DIR, to be served as static
# files (python3 -m http.server --bind 127.0.0.1 PORT -d OUT_DIR).
#
#   stubs/update-server/publish.sh OUT_DIR [silent]
#
# OUT_DIR/stable/related-info.xml holds the branch hierarchy receiver > receiver-<MarketCode>
# (patch app on receiver) and a release chain from the manifest's version number N to N+1 and
# N+2. Each newer release has a detail xml (attribute format for versions up to 3270, element
# format above), a bsdiff patch from the previous apk, and the full apk as tarball; the apks are
# the stand-in logic module rebuilt by aapt with a higher version name. The patch app is
# Debian's bspatch with its .md5. With "silent" no release is enforced.
# Needs target/assets/cast-receiver.apk from the build (mvn generate-resources).
set -euo pipefail
top=$(cd "$(dirname "$0")/../.." && pwd)
out=$1
enforce=true
[ "${2:-}" = silent ] && enforce=false
fw=/usr/share/android-framework-res/framework-res.apk
manifest=$top/src/main/AndroidManifest.xml
base=$(sed -n 's/.*android:versionName="[^"]*\.\([0-9]*\)".*/\1/p' "$manifest")
market=$(sed -n 's/.*android:name="MarketCode" android:value="\([0-9]*\)".*/\1/p' "$manifest")
root=$out/stable
mkdir -p "$root/$base" "$root/patchapp"
cp "$top/target/assets/cast-receiver.apk" "$root/$base/cast-receiver.apk"
cp /usr/bin/bspatch "$root/patchapp/bspatch"
md5() { md5sum "$1" | cut -d' ' -f1; }
size() { stat -c %s "$1"; }
md5 "$root/patchapp/bspatch" > "$root/patchapp/bspatch.md5"

branch_of() { if [ "$1" -eq $((base + 1)) ]; then echo "receiver-$market"; else echo receiver; fi; }
releases="      <release id=\"r$base\" preid=\"\" version=\"$base\" branch=\"receiver-$market\"></release>"
for ver in $((base + 1)) $((base + 2)); do
    prev=$root/$((ver - 1))/cast-receiver.apk
    dir=$root/$ver
    mkdir -p "$dir"
    aapt package -f -0 bin --replace-version --version-name "1.0.$ver" -M "$top/stubs/logic-module/AndroidManifest.xml" \
        -A "$top/stubs/logic-module/assets" -I "$fw" -F "$dir/cast-receiver.apk"
    bsdiff "$prev" "$dir/cast-receiver.apk" "$dir/cast-receiver.apk.patch"
    apk=$dir/cast-receiver.apk patch=$dir/cast-receiver.apk.patch branch=$(branch_of "$ver")
    if [ "$ver" -gt 3270 ]; then
        library="<library>
      <name>cast-receiver.apk</name>
      <size>$(size "$apk")</size>
      <tarball>cast-receiver.apk</tarball>
      <patchname>cast-receiver.apk.patch</patchname>
      <patchsize>$(size "$patch")</patchsize>
      <patchmd5>$(md5 "$patch")</patchmd5>
      <premd5>$(md5 "$prev")</premd5>
      <sufmd5>$(md5 "$apk")</sufmd5>
    </library>"
    else
        library="<library name=\"cast-receiver.apk\" size=\"$(size "$apk")\" patchsize=\"$(size "$patch")\" patchmd5=\"$(md5 "$patch")\" premd5=\"$(md5 "$prev")\" sufmd5=\"$(md5 "$apk")\">cast-receiver.apk.patch</library>"
    fi
    cat > "$dir/detail.xml" <<XML
<?xml version="1.0" encoding="utf-8"?>
<release version="$ver" branch="$branch">
  <libraries>
    $library
  </libraries>
</release>
XML
    releases="$releases
      <release id=\"r$ver\" preid=\"r$((ver - 1))\" version=\"$ver\" branch=\"$branch\" enforcement=\"$enforce\">$ver/detail.xml</release>"
done

cat > "$root/related-info.xml" <<XML
<?xml version="1.0" encoding="utf-8"?>
<root>
  <related>
    <branches>
      <branch name="receiver" patchapp="patchapp/bspatch">
        <branch name="receiver-$market" />
      </branch>
    </branches>
    <releases>
$releases
    </releases>
  </related>
</root>
XML
echo "published $base -> $((base + 2)) into $root"
