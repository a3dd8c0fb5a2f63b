#!/usr/bin/env bash
# Starts the MIDlet in MicroEmulator's window, as a phone runs it.
#   phone/                              the phone's home: RMS and MicroEmulator's settings
#   phone/.microemulator/filesystem/    the JSR-75 memory card (roots c/ and e/)
# Extra arguments go to the JVM and win over the defaults below, e.g.
# -Dvideo.snapshot.encodings="encoding=jpeg&width=320&height=240" (the camera's sizes), or
# -Dcamera.jsr234=false (a phone whose camera has no JSR-234, only MMAPI's snapshot).
# Without a display it runs under Xvfb on :99 (watch it with a VNC viewer or take screenshots).
# The photo service stand-in (stubs/service.properties) runs beside it on loopback port 8000; the
# hosts file stubs/hosts and the proxy settings lead the MIDlet's service URLs there; the phone
# trusts the stand-in's HTTPS certificate (stubs/service.properties: keystore).
set -e
cd "$(dirname "$0")"
[ -f target/midatec.jar ] || mvn -B -q package -DskipTests
[ -f target/phone.classpath ] || mvn -B -q dependency:build-classpath -Dmdep.includeScope=provided \
    -Dmdep.outputFile=target/phone.classpath
mkdir -p phone
if [ -z "$DISPLAY" ]; then
    export DISPLAY=:99
    Xvfb :99 -screen 0 800x600x24 >/dev/null 2>&1 &
    XVFB=$!
    trap 'kill $XVFB 2>/dev/null' EXIT
    sleep 1
fi
java -cp target/midatec-stubs.jar stubs.service.PhotoService stubs/service.properties &
SERVICE=$!
trap 'kill $SERVICE $XVFB 2>/dev/null' EXIT
java -Duser.home="$PWD/phone" -Djdk.net.hosts.file=stubs/hosts \
    -Dhttp.proxyHost=localhost -Dhttp.proxyPort=8000 -Dhttps.proxyHost=localhost -Dhttps.proxyPort=8000 \
    -Djavax.net.ssl.trustStore=target/service.p12 -Djavax.net.ssl.trustStorePassword=stand-in \
    -Dvideo.snapshot.encodings="encoding=jpeg&width=640&height=480 encoding=jpeg&width=320&height=240" "$@" \
    -cp "target/midatec-stubs.jar:$(cat target/phone.classpath)" org.microemu.app.Main \
    --impl org.microemu.cldc.file.FileSystem --quit --appclasspath target/midatec.jar midatec.MidaTec
