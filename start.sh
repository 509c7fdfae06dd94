#!/usr/bin/env bash
# Starts one of the two programs under Robolectric, with the stand-in cameras on this machine:
#   ./start.sh flutter [camera options] CHANNEL METHOD JSON ...
#   ./start.sh demo [camera options] BUTTON ...
# Camera options: --td MODEL SD_FOLDER FRAME_FOLDER, --xrh MODEL FRAME_FOLDER (see README).
set -euo pipefail
cd "$(dirname "$0")"
case "${1:-}" in
  flutter) main=io.qualetor.start.FlutterAppStart ;;
  demo) main=io.qualetor.start.DemoStart ;;
  *) echo "usage: ./start.sh flutter|demo ARGS..." >&2; exit 2 ;;
esac
shift
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath -Dmdep.includeScope=test
exec java -Ddevice.ip=127.0.0.1 -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" "$main" "$@"
