#!/usr/bin/env bash
# Stand-in for the site's SAWS restart script: makes the stand-in's key when missing,
# starts the SAWS stand-in (stubs/SawsStub.java) in the background and exits.
# The stand-in's output goes to stubs/saws.log.
set -e
cd "$(dirname "$0")/.."
if [ ! -f stubs/saws.p12 ]; then
    keytool -genkeypair -alias saws -keyalg RSA -validity 3650 -dname CN=localhost -ext SAN=dns:localhost \
        -storetype PKCS12 -keystore stubs/saws.p12 -storepass changeit -keypass changeit
fi
nohup java stubs/SawsStub.java "$@" > stubs/saws.log 2>&1 &
echo "SAWS stand-in starting, pid $!"
