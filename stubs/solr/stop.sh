#!/usr/bin/env bash
# Stand-in: stops the real Solr server that start.sh started for the example host and tests (pid in
# target/solr/solr.pid). Run from the repository root (./run calls it); does nothing when it is not running.
set -euo pipefail
cd "$(dirname "$0")/../.."
PID_FILE=target/solr/solr.pid
[ -f "$PID_FILE" ] || exit 0
pid=$(cat "$PID_FILE")
# only the launcher start.sh started, not a process that reused its pid
if kill -0 "$pid" 2>/dev/null && grep -qa standin.solr.SolrLauncher "/proc/$pid/cmdline" 2>/dev/null; then
  kill "$pid"
  for ((i = 0; i < 60; i++)); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
  if kill -0 "$pid" 2>/dev/null; then kill -9 "$pid"; fi
fi
rm -f "$PID_FILE"
