#!/usr/bin/env bash
# Runs a command while the provider stand-in (ProviderServer.java) is up:
#   bash stubs/provider/with-server.sh CMD ARGS...
# starts it (run.sh start, default state dir <repo>/target/provider), runs CMD, stops it, exits with CMD's code.
here=$(cd "$(dirname "$0")" && pwd)
bash "$here/run.sh" start || exit 1
trap 'bash "$here/run.sh" stop' EXIT
"$@"
