#!/usr/bin/env bash
# Runs the example app (example/, ExampleActivity) under Robolectric against the stand-in ad server.
# Usage: bash example/run.sh [PORT]   (default port 8089). Prints the ad callbacks in order and the PNG's path.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT="${1:-8089}"

mvn -q install -DskipTests -pl stubs,example -am

java -cp stubs/target/classes stubs.StubAdServer "$PORT" &
SERVER=$!
trap 'kill "$SERVER" 2>/dev/null || true' EXIT
for _ in $(seq 100); do
    (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break
    sleep 0.1
done
kill -0 "$SERVER" 2>/dev/null || { echo "the stand-in server did not start on port $PORT" >&2; exit 1; }

mvn -q -pl example test -Dexample.skip=false -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false -Dadmixer.server="http://127.0.0.1:$PORT"
