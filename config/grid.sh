#!/bin/sh
# Lays out the working directory DIR of an admin server from config/ and the built jar, then runs
# MAIN (a grid launcher) from that jar. Run from the project root after `mvn -B verify`:
#   config/grid.sh DIR MAIN [ARGS...]     e.g. config/grid.sh /tmp/grid com.weldero.search.grid.utils.Grid -d /tmp/grid ...
# JAVA_OPTS, if set, goes to MAIN's JVM. The admin server's children inherit LD_LIBRARY_PATH,
# which finds the iPool stand-in.
set -e
dir=$1; main=$2; shift 2
mkdir -p "$dir/lib"
cp config/LLFieldDefinitions.txt config/otrmi.policy config/query.in config/emailwords config/EmailContentDistribution "$dir/"
cp target/otsearch.jar "$dir/otsearch.jar"
cp target/otsearch.jar "$dir/adminserver.jar"
cp target/lib/*.jar "$dir/lib/"
export LD_LIBRARY_PATH="$PWD/target/native${LD_LIBRARY_PATH:+:$LD_LIBRARY_PATH}"
exec java $JAVA_OPTS -cp "$dir/otsearch.jar" "$main" "$@"
