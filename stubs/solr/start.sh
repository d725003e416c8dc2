#!/usr/bin/env bash
# Stand-in: starts the real Solr server the Solr plug-in talks to (Solr 9.10.1 in SolrCloud mode, one node on
# 127.0.0.1:8983, context /solr, configset "traction" uploaded), for the example host and tests.
# Run from the repository root (./run calls it). Builds the launcher when needed; Solr's state, the build, the
# log (solr.log) and the pid (solr.pid) live in target/solr/. Returns at once when Solr already answers.
set -euo pipefail
cd "$(dirname "$0")/../.."
S=target/solr
BASE=http://127.0.0.1:8983/solr
WAIT_SECONDS=${SOLR_START_TIMEOUT:-180}

answers() { curl -fsS -m 5 "$BASE/admin/info/system?wt=json" >/dev/null 2>&1; }
has_configset() { curl -fsS -m 5 "$BASE/admin/configs?action=LIST&wt=json" 2>/dev/null | grep -q '"traction"'; }

pid=
if ! answers; then
  mkdir -p "$S"
  # build the launcher and its classpath when missing or older than its sources
  if [ ! -s "$S/classpath.txt" ] || [ ! -d "$S/build/classes" ] \
     || [ -n "$(find stubs/solr/pom.xml stubs/solr/src -newer "$S/classpath.txt" | head -n 1)" ]; then
    mvn -q -B -f stubs/solr/pom.xml compile dependency:build-classpath -Dmdep.outputFile="$PWD/$S/classpath.txt" \
      > "$S/build.log" 2>&1 || { cat "$S/build.log" >&2; exit 1; }
    touch "$S/classpath.txt"
  fi
  # any JDK 17 or later: JAVA_HOME's (./run sets it), else the Temurin 25 JDK, else the default java
  JAVA=java
  if [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/java" ]; then JAVA="$JAVA_HOME/bin/java"
  else for j in /usr/lib/jvm/temurin-25-jdk-*/bin/java; do [ -x "$j" ] && JAVA="$j" && break; done; fi
  rm -rf "$S/home"   # a fresh cluster (ZooKeeper's data and the cores) on every start
  nohup "$JAVA" -Xmx1g -XX:+UseSerialGC -Dorg.apache.logging.log4j.level=WARN -Dsolr.log.dir="$S" \
    -cp "$S/build/classes:$(cat "$S/classpath.txt")" standin.solr.SolrLauncher \
    "$S/home" src/main/resources/solr/configsets/traction/conf > "$S/solr.log" 2>&1 < /dev/null &
  pid=$!
  echo "$pid" > "$S/solr.pid"
fi

for ((i = 0; i < WAIT_SECONDS; i++)); do
  if answers && has_configset; then exit 0; fi
  if [ -n "$pid" ] && ! kill -0 "$pid" 2>/dev/null; then break; fi
  sleep 1
done
echo "Solr did not come up at $BASE; the end of $S/solr.log:" >&2
tail -n 40 "$S/solr.log" >&2 || true
if [ -n "$pid" ]; then kill "$pid" 2>/dev/null || true; rm -f "$S/solr.pid"; fi
exit 1
