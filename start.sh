#!/usr/bin/env bash
# Starts the program on the stand-in host; the host reads its words on standard input (see README.md).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -ntp -q install -DskipTests < /dev/null
mvn -B -ntp -q -f stubs/pom.xml dependency:build-classpath -Dmdep.outputFile=target/classpath.txt < /dev/null
exec java -cp "002_beltavan/target/classes:stubs/target/classes:$(cat stubs/target/classpath.txt)" net.minecraft.server.Main "$@"
