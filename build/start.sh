#!/usr/bin/env bash
# The start: runs the launcher activity from the manifest under Robolectric against the stub server
# (started here, stopped at exit), lets it hand over to the main controller and writes what the screen
# then shows to target/start/ (screen.png, and screen.txt with the visible texts).
set -euo pipefail
cd "$(dirname "$0")/.."
source build/stub-server.sh
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
echo "Screen: $(pwd)/target/start/screen.png, texts: $(pwd)/target/start/screen.txt"
