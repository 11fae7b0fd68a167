#!/usr/bin/env bash
# Starts the runner on a commands file, or on commands typed on stdin: ./run.sh [FILE | -]
set -e
args=()
for a in "$@"; do
    if [ -f "$a" ]; then args+=("$(cd "$(dirname "$a")" && pwd)/$(basename "$a")"); else args+=("$a"); fi
done
cd "$(dirname "$0")"
mvn -q -B compile >&2
[ -s target/classpath.txt ] || mvn -q -B dependency:build-classpath -pl stubs -Dmdep.outputFile="$PWD/target/classpath.txt" >&2
CP=stubs/target/classes:common/target/classes:business/target/classes:formplugin/target/classes:$(cat target/classpath.txt)
exec java -Dfile.encoding=UTF-8 -cp "$CP" kd.bos.stub.Runner "${args[@]}"
