#!/usr/bin/env bash
# Builds the game, starts the subscription stand-in from stubs/ and opens the game's JAD in the
# MicroEmulator window. Closing the window stops both.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
java stubs/SubscriptionServer.java 8765 &
stub=$!
trap 'kill $stub' EXIT
java -cp "$(cat target/emulator.classpath)" org.microemu.app.Main --appclasspath target/realio-1.0.jar --propertiesjad realio.jad mrcMIDlet
