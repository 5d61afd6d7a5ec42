#!/usr/bin/env bash
# Builds the app and runs its Robolectric tests against the stub server (started here, stopped at exit).
# Extra arguments go to Maven, e.g. bash build/test.sh -Dtest=SplashScreenTest
set -euo pipefail
cd "$(dirname "$0")/.."
source build/stub-server.sh
mvn -B test "$@"
