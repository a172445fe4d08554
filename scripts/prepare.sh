#!/usr/bin/env bash
# Lays what Maven cannot: each AAR's classes.jar goes into the local repository as that
# artifact's jar (so Maven puts it on the class paths), and the AARs' res/ are linked with the
# app's by Debian's aapt into the R classes and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=.build
repo=$(mvn -q -B help:evaluate -Dexpression=settings.localRepository -DforceStdout | sed "s/\x1b\[[0-9;]*m//g")
fw=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$fw" ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
rm -rf "$out" && mkdir -p "$out"/fetch "$out"/res "$out"/gen "$out"/test-config/com/android/tools

# The jars that the poms name but that are AARs: fetch each as aar and lay its classes.jar.
for try in 1 2 3 4 5; do
  if log=$(mvn -B dependency:list -DnoR -DoutputFile="$out/deps.txt" -DoutputAbsoluteArtifactFilename=true 2>&1); then break; fi
  missing=$(grep -o -e 'could not be resolved: [^ ]*\(, [^ ]*\)*' -e '[^ ]*:jar:[^ ]* was not found' <<<"$log" | grep -o '[A-Za-z0-9_.-]*:[A-Za-z0-9_.-]*:jar:[A-Za-z0-9_.-]*' | sort -u)
  [ -n "$missing" ] || { echo "$log" | grep ERROR; exit 1; }
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>fetch</artifactId><version>1</version><dependencies>'
    for m in $missing; do IFS=: read -r g a _ v <<<"$m"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
      echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo '</dependencies></project>'; } > "$out/fetch/pom.xml"
  mvn -q -B -f "$out/fetch/pom.xml" dependency:resolve >/dev/null
  for m in $missing; do IFS=: read -r g a _ v <<<"$m"
    dir="$repo/${g//.//}/$a/$v"
    unzip -p "$dir/$a-$v.aar" classes.jar > "$dir/$a-$v.jar"
  done
done

pkgs=()
resargs=()
for jar in $(grep -o '/[^ ]*\.jar' "$out/deps.txt"); do
  aar=${jar%.jar}.aar
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  pkg=$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
    mkdir -p "$out/res/$name" && unzip -qo "$aar" 'res/*' -d "$out/res/$name"
    # aapt v1 links against API 29: resources of later APIs and of watches are left out of the libraries' copies.
    find "$out/res/$name/res" -maxdepth 1 -type d -regex '.*-\(watch\|v3[0-9]\|v[4-9][0-9]\).*' -exec rm -rf {} +
    python3 scripts/fixres.py "$out/res/$name/res"
    resargs+=(-S "$out/res/$name/res")
  fi
done

# R packages that the code imports besides the app's and the libraries'.
extra=$(grep -v '^#' scripts/r-packages.txt | tr '\n' ':')
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res \
  "${resargs[@]}" -A src/main/assets -I "$fw" -J "$out/gen" -F "$out/res.apk" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}"):${extra%:}"

# The R classes (a few hundred MB of source) compile once here, into the artifact com.lansaro:app-r
# that the pom names, rather than with the app's sources at every build.
find "$out/gen" -name R.java > "$out/r-sources.txt"
mkdir -p "$out/r-classes" "$repo/com/lansaro/app-r/1"
javac -J-Xmx3g -nowarn -encoding UTF-8 -d "$out/r-classes" @"$out/r-sources.txt"
(cd "$out/r-classes" && jar cf "$repo/com/lansaro/app-r/1/app-r-1.jar" .)
printf '%s\n' '<project><modelVersion>4.0.0</modelVersion><groupId>com.lansaro</groupId>' \
  '<artifactId>app-r</artifactId><version>1</version></project>' > "$repo/com/lansaro/app-r/1/app-r-1.pom"

cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$out/res.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.lansaro.android
PROPS
