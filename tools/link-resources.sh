#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs onto the class path and links
# the app's resources with theirs through Debian's aapt, which also writes every R class.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r" "$t/classes/META-INF/services" "$t/test-classes/META-INF/services"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=() assets=() packages=(app.about)
for f in "$t"/aars-all/*.aar; do
    name=$(basename "$f" .aar)
    dir="$t/aar/$name"
    unzip -qo "$f" -d "$dir"
    out="$t/test-classes"
    if [ -f "$t/aars/$name.aar" ]; then out="$t/classes"; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out" -x 'META-INF/*' >/dev/null 2>&1 || [ $? -eq 11 ]; fi
        # Service registrations are joined, since several libraries register the same service.
        for svc in $(unzip -Z1 "$jar" 'META-INF/services/*' 2>/dev/null | grep -v '/$'); do
            mkdir -p "$out/META-INF/services"; unzip -p "$jar" "$svc" >> "$out/$svc"; echo >> "$out/$svc"
        done
    done
    if [ "$out" = "$t/classes" ]; then
        if [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
        if [ -d "$dir/assets" ]; then assets+=(-A "$dir/assets"); fi
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" "${assets[@]}" --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
