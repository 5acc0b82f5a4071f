#!/bin/bash
# The start: brings up the stand-in data server of stubs/, then runs the app under Robolectric as its host
# (src/test/java/coronavirus/map/Start.java), which writes target/tab-{map,stats,news,info}.png.
cd "$(dirname "$0")"
python3 -m http.server 8765 --bind 127.0.0.1 --directory stubs/server >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
sleep 1
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1) mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
