#!/bin/sh
# Builds liblamemp3.so (encoder) and liblame.so (decoder) over the system's libmp3lame
# into the folder given as the first argument.
set -e
out="$1"
src="$(cd "$(dirname "$0")" && pwd)"
jdk="$JAVA_HOME"
if [ ! -f "$jdk/include/jni.h" ]; then
	jdk="$(dirname "$(dirname "$(readlink -f "$(which javac)")")")"
fi
mkdir -p "$out"
for lib in lamemp3 lame; do
	gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
		-o "$out/lib$lib.so" "$src/$lib.c" -lmp3lame
done
