#!/usr/bin/env bash
# Builds the app and runs its tests against the stub company server, started here and stopped after
# (arguments go to Maven, e.g. -Dtest=NAME).
set -euo pipefail
cd "$(dirname "$0")/.."
(cd stubs/server && npm ci --no-audit --no-fund --silent)
node stubs/server/server.js &
server=$!
trap 'kill $server' EXIT
mvn -B -q test "$@"
