#!/usr/bin/env bash
# Starts the app as a person would use it: builds it, then runs the launcher (src/test/java/
# com/rd/automat/start/Launcher), which starts the back-end stand-in stubs/server.py on a free port
# and the app under Robolectric from its launcher activity. Arguments go to the stand-in
# (e.g. --pay-after 20). BUILD_DIR picks the build directory (default target).
set -euo pipefail
cd "$(dirname "$0")/.."
build=$(realpath -m "${BUILD_DIR:-target}")
mvn -B -q -Dbuild.dir="$build" test-compile dependency:build-classpath \
    -Dmdep.includeScope=test -Dmdep.outputFile="$build/test-classpath.txt"
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path="$build/native" \
    -Dlauncher.screen="$build/screen.png" -Drobolectric.logging="$build/app.log" \
    -cp "$build/test-classes:$build/classes:$(cat "$build/test-classpath.txt")" \
    com.rd.automat.start.Launcher "$@"
