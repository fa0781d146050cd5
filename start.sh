#!/usr/bin/env bash
# Builds the app, starts the stub server on 127.0.0.1 and launches the app on Robolectric as Android
# would; prints the screen it shows and writes target/screenshot.png. Loopback-only network namespace.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test -Dtest=none -Dsurefire.failIfNoSpecifiedTests=false
unshare -n sh -c 'ip link set lo up && mvn -o -q -B surefire:test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dquiet.tests=false'
