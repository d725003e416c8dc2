#!/usr/bin/env bash
# Stand-in for Microsoft's login.microsoftonline.com and graph.microsoft.com: starts it
# (stubs/java/microsoft) in the background, from the repository root, after the main build's
# `mvn compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt`. Idempotent.
# Writes target/microsoft/env.sh, which exports MS_JVM_ARGS (for the plug-in's JVM) and HTTPS_PROXY.
# Ports: MS_HTTPS_PORT (default 18443) and MS_TUNNEL_PORT (default 18444), both on 127.0.0.1.
set -euo pipefail
cd "$(dirname "$0")/../.."
HTTPS_PORT=${MS_HTTPS_PORT:-18443}
TUNNEL_PORT=${MS_TUNNEL_PORT:-18444}
OUT="$PWD/target/microsoft"
mkdir -p "$OUT"
if [ -z "${JAVA_HOME:-}" ]; then JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1); fi
TENANT=$(sed -n 's/.*"tenantId": *"\([^"]*\)".*/\1/p' stubs/microsoft/directory.json)

answers() {
  curl -sf -o /dev/null --max-time 5 --proxy "http://127.0.0.1:$TUNNEL_PORT" --cacert "$OUT/certificate.pem" \
    "https://login.microsoftonline.com/$TENANT/v2.0/.well-known/openid-configuration"
}

if [ -f "$OUT/pid" ] && kill -0 "$(cat "$OUT/pid")" 2>/dev/null && [ -f "$OUT/env.sh" ] && answers; then
  echo "Microsoft stand-in already running (pid $(cat "$OUT/pid"))"
  exit 0
fi
if [ -f "$OUT/pid" ]; then bash stubs/microsoft/stop.sh; fi

"$JAVA_HOME/bin/java" -cp "target/classes:$(cat target/classpath.txt)" microsoft.MicrosoftStandIn \
  stubs/microsoft "$OUT" "$HTTPS_PORT" "$TUNNEL_PORT" > "$OUT/log" 2>&1 &
echo $! > "$OUT/pid"

for _ in $(seq 1 120); do
  if answers; then
    cat > "$OUT/env.sh" <<ENV
# Written by stubs/microsoft/start.sh: points a JVM at the Microsoft stand-in.
export MS_JVM_ARGS="-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=$TUNNEL_PORT -Djavax.net.ssl.trustStore=$OUT/truststore.p12 -Djavax.net.ssl.trustStorePassword=standin"
export HTTPS_PROXY=http://127.0.0.1:$TUNNEL_PORT
export MS_CA_CERT=$OUT/certificate.pem
ENV
    echo "Microsoft stand-in running (pid $(cat "$OUT/pid")): HTTPS 127.0.0.1:$HTTPS_PORT, CONNECT tunnel 127.0.0.1:$TUNNEL_PORT"
    exit 0
  fi
  if ! kill -0 "$(cat "$OUT/pid")" 2>/dev/null; then break; fi
  sleep 0.5
done
echo "Microsoft stand-in did not start; its log ($OUT/log):" >&2
cat "$OUT/log" >&2
bash stubs/microsoft/stop.sh
exit 1
