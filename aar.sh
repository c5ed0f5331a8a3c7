#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied (their classes into target/classes, or
# target/test-classes for test-only ones) and runs Debian's aapt to make R for the app and each
# library package, and the resource apk that Robolectric reads.
set -e
cd target
res= pkgs=
mkdir -p aar
for scope in main test; do
	out=classes; [ $scope = test ] && out=test-classes
	for aar in aar-$scope/*.aar; do
		[ -e "$aar" ] || continue
		d=aar/$(basename "$aar" .aar)
		rm -rf "$d"; unzip -qo "$aar" -d "$d"
		for jar in "$d"/classes.jar "$d"/libs/*.jar; do
			[ -e "$jar" ] && unzip -qo "$jar" -d $out
		done
		if [ $scope = main ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
			# aapt 1 rejects <id name="x"/>
			sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values*/*.xml 2>/dev/null || true
			res="$res -S $d/res"
			pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
		fi
	done
	# copy-dependencies never removes an AAR after a version change
	rm -rf aar-$scope
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
	-A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
	-J generated-sources/r --extra-packages ${pkgs#:} -F resources.ap_
