#!/bin/bash
# Installs what the build and the tests need, starts a local MQTT broker, builds and runs the tests.
# Extra arguments go to mvn (e.g. -Pstart for the start command).
set -e
cd "$(dirname "$0")/.."
if [ ! -x /usr/bin/aapt ] || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || [ ! -x /usr/sbin/mosquitto ]; then
    apt-get update -qq </dev/null
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res mosquitto </dev/null
fi
PORT=${MQTT_PORT:-18830}
/usr/sbin/mosquitto -p "$PORT" >/dev/null 2>&1 &
BROKER=$!
trap 'kill $BROKER 2>/dev/null' EXIT
export MQTT_BROKER=tcp://127.0.0.1:$PORT
mvn -B test "$@" </dev/null
