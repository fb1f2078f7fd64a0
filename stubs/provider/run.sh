#!/usr/bin/env bash
# Starts / stops the provider stand-in (ProviderServer.java: the provider's servers and kvartplata's
# card service, which can't be had here) in its own JVM, in the background.
#   bash stubs/provider/run.sh start [stateDir]   # default stateDir: <repo>/target/provider
#   bash stubs/provider/run.sh stop  [stateDir]
# start makes a fresh key pair (server.p12) and trust store (truststore.p12, PKCS12, password changeit)
# for all the host names of stubs/provider/hosts, restarts a running server, and waits until it answers.
# Port 443 needs root.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
cmd=${1:-} state=${2:-$here/../../target/provider}
mkdir -p "$state"; state=$(cd "$state" && pwd)
pidfile=$state/server.pid pw=changeit

stop() {
  if [ -f "$pidfile" ]; then
    pid=$(cat "$pidfile")
    if kill -0 "$pid" 2>/dev/null; then
      kill "$pid"
      for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
      if kill -0 "$pid" 2>/dev/null; then kill -9 "$pid"; fi
    fi
    rm -f "$pidfile"
  fi
}

case $cmd in
  start)
    stop
    # self-signed key pair for every name of the hosts file, and a trust store holding its certificate
    san=$(awk '{for (i = 2; i <= NF; i++) printf "dns:%s,", $i}' "$here/hosts")ip:127.0.0.1
    rm -f "$state/server.p12" "$state/truststore.p12" "$state/server.pem"
    keytool -genkeypair -alias provider -keyalg RSA -keysize 2048 -validity 3650 -dname CN=provider-stand-in \
      -ext "SAN=$san" -keystore "$state/server.p12" -storetype PKCS12 -storepass $pw -keypass $pw 2>/dev/null
    keytool -exportcert -rfc -alias provider -keystore "$state/server.p12" -storepass $pw -file "$state/server.pem" 2>/dev/null
    keytool -importcert -noprompt -alias provider -file "$state/server.pem" -keystore "$state/truststore.p12" \
      -storetype PKCS12 -storepass $pw >/dev/null 2>&1
    nohup java -Dfile.encoding=UTF-8 "$here/ProviderServer.java" "$state" "$here/data.txt" >"$state/server.log" 2>&1 &
    echo $! > "$pidfile"
    # wait (at most 30 s) until it answers on 443 and 3041
    for _ in $(seq 60); do
      if ! kill -0 "$(cat "$pidfile")" 2>/dev/null; then break; fi
      if curl -sk -m 2 -o /dev/null https://127.0.0.1:443/ && curl -sk -m 2 -o /dev/null https://127.0.0.1:3041/; then
        echo "provider stand-in running (pid $(cat "$pidfile")), state $state"; exit 0
      fi
      sleep 0.5
    done
    echo "provider stand-in did not start; log $state/server.log:" >&2
    tail -20 "$state/server.log" >&2 || true
    stop; exit 1 ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop [stateDir]" >&2; exit 2 ;;
esac
