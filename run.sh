#!/usr/bin/env bash
# Starts the app under Robolectric and plays a script: ./run.sh example.script
set -e
cd "$(dirname "$0")"
mvn -q -B test -Dtest=AppRunner -Dsurefire.failIfNoSpecifiedTests=false -Dscript="$(realpath "$1")"
