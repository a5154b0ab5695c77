#!/bin/bash
# Builds the framework and the example application plugin into plugins/example.jar.
set -e
cd "$(dirname "$0")/.."
mvn -B -q compile
rm -rf target/example && mkdir -p target/example plugins
javac --release 8 -cp target/classes -d target/example example/src/example/HelloApplication.java
jar cfm plugins/example.jar example/META-INF/MANIFEST.MF -C example plugin.xml -C example plugin.properties -C target/example .
