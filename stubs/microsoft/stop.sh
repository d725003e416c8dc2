#!/usr/bin/env bash
# Stand-in for Microsoft's login.microsoftonline.com and graph.microsoft.com: stops the one that
# stubs/microsoft/start.sh started (by the pid it recorded), and removes its env.sh.
set -uo pipefail
cd "$(dirname "$0")/../.."
OUT=target/microsoft
if [ -f "$OUT/pid" ]; then
  PID=$(cat "$OUT/pid")
  if kill "$PID" 2>/dev/null; then
    for _ in $(seq 1 20); do kill -0 "$PID" 2>/dev/null || break; sleep 0.25; done
    kill -9 "$PID" 2>/dev/null || true
  fi
  rm -f "$OUT/pid"
fi
rm -f "$OUT/env.sh"
