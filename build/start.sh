#!/usr/bin/env bash
# Starts the stub server and the app (SimpleMainActivity) in Robolectric, prints the screen's texts and writes
# target/start.png. Optional argument: the "login" extra as JSON, e.g.
#   bash build/start.sh '{"email":"new@acme.example","phone":"+443333","name":"New Person","id_account":1}'
cd "$(dirname "$0")/.."
bash build/test.sh -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dlogin="$(printf %s "${1:-}" | base64 -w0)"
