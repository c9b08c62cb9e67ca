#!/usr/bin/env bash
# Starts Skl-Weather in the MicroEmulator window, with the stand-in server (stubs/server) answering
# every outside service. Settings (environment): PORT = the stand-in's HTTP port (default 8089);
# CELL, LAC, MCC, MNC = the phone's radio (a cell of stubs/server/data/cells.txt; CELL= hides the locator);
# STEPS = today's step count of the pedometer stand-in (stubs/device; unset: the phone has no JSR-256 sensor).
set -e
cd "$(dirname "$0")/.."
[ -f target/skl-weather.jad ] && [ -f target/test-classes/StandInServer.class ] && [ -d target/sensor-classes ] || mvn -B -q package -DskipTests
M=~/.m2/repository/org/microemu
EMU=$M/microemulator/2.0.4/microemulator-2.0.4.jar:$M/microemu-jsr-75/2.0.4/microemu-jsr-75-2.0.4.jar
[ -f $M/microemulator/2.0.4/microemulator-2.0.4.jar ] || mvn -B -q dependency:resolve
PORT=${PORT:-8089}
java -cp target/test-classes StandInServer "$PORT" 2525 target/mail &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
sleep 1
RADIO=()
[ -n "${CELL-15021}" ] && RADIO=(-Dcom.nokia.mid.cellid="${CELL-15021}" -Dcom.nokia.mid.lac="${LAC:-4011}"
    -Dcom.nokia.mid.countrycode="${MCC:-255}" -Dcom.nokia.mid.networkid="${MNC:-1}")
SENSOR=()
[ -n "$STEPS" ] && EMU=$EMU:target/sensor-classes && SENSOR=(-Dmicroedition.sensor.version=1.0 -Dstandin.steps="$STEPS")
RUN=(java -cp "$EMU" -Dfile.encoding=UTF-8 -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -Djdk.net.hosts.file=stubs/hosts "${RADIO[@]}" "${SENSOR[@]}"
    org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem
    --propertiesjad target/skl-weather.jad --appclasspath target/skl-weather.jar main)
if [ -n "$DISPLAY" ]; then "${RUN[@]}"; else xvfb-run -a "${RUN[@]}"; fi
