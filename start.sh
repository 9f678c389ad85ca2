#!/usr/bin/env bash
# Builds the mod if needed and starts it in the stand-in game.
#   bash start.sh [--gameDir DIR] [--username NAME] [SCRIPT]    (commands from SCRIPT, else standard input)
set -e
here=$(cd "$(dirname "$0")" && pwd)
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-* | head -n 1)}
mvn -q -B -f "$here/pom.xml" compile dependency:build-classpath -Dmdep.outputFile="$here/target/classpath.txt" >&2
exec "$JAVA_HOME/bin/java" -cp "$here/target/classes:$(cat "$here/target/classpath.txt")" host.launch.Launcher "$@"
