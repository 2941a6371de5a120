#!/bin/bash
# Starts the stand-in shop back-end (stubs/server) alone: bash stubs/run-server.sh [port]   (default 8089)
# Compiles it with javac against the android-all jar in ~/.m2 (for org.json) and runs it on 127.0.0.1.
set -e
cd "$(dirname "$0")/.."
JAR=$(ls ~/.m2/repository/org/robolectric/android-all/*/android-all-*.jar | head -n 1)
OUT=target/stub-server
mkdir -p "$OUT"
javac -encoding UTF-8 -nowarn -d "$OUT" -cp "$JAR" stubs/server/br/com/obnera/stubserver/*.java
exec java -cp "$OUT:$JAR" br.com.obnera.stubserver.StubServer "$@"
