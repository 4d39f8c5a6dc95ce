#!/usr/bin/env bash
# Developer check: compiles every main, stub and test source with javac into a scratch folder and prints
# javac's messages, so that several people can check their files at once without touching target/.
# Needs one `mvn generate-sources` (or any mvn build) first. Usage: bash build/check.sh [grep pattern]
cd "$(dirname "$0")/.."
[ -f target/classpath.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
out=$(mktemp -d)
find src/main/java stubs target/generated-sources/r src/test/java -name '*.java' 2>/dev/null \
  > "$out/files"
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 --release 17 -d "$out" \
  -cp "$(cat target/classpath.txt):target/aar-classes" @"$out/files" > "$out/log" 2>&1
echo "javac exit: $?" >> "$out/log"
if [ -n "${1:-}" ]; then grep -A3 -E "$1" "$out/log"; tail -1 "$out/log"; else cat "$out/log"; fi
rm -rf "$out"
