#!/usr/bin/env bash
# Starts the app on the host (Robolectric): starts the stand-ins of stubs/, then runs AppStart,
# which launches MainActivity in each theme and places a widget, writes what each shows as PNG
# files under target/start and prints their paths. The stand-ins are stopped on exit.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/tls.sh target/tls
mkdir -p target/start
java stubs/ReleaseStandIn.java > target/start/release-stand-in.log 2>&1 & R=$!
java stubs/WeatherStandIn.java > target/start/weather-stand-in.log 2>&1 & W=$!
trap 'kill $R $W 2>/dev/null || true' EXIT
for hp in 127.0.0.1:443 127.0.0.2:443; do
  for _ in $(seq 1 60); do (exec 3<>"/dev/tcp/${hp%:*}/${hp#*:}") 2>/dev/null && break; sleep 0.5; done
done
rm -f target/start/*.png
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false > target/start/run.log 2>&1 ||
  { tail -50 target/start/run.log; exit 1; }
for f in target/start/*.png; do echo "$PWD/$f"; done
