#!/usr/bin/env bash
# Builds the app and runs every test, inside a network namespace that has only loopback.
set -euo pipefail
cd "$(dirname "$0")"
# Resolve everything (plugins, surefire's provider) while the network is still there.
mvn -q -B test -Dtest=none -Dsurefire.failIfNoSpecifiedTests=false
unshare -n sh -c 'ip link set lo up && mvn -o -q -B test'
