#!/usr/bin/env bash
# Stands in for the platform's start: builds the analytics and the stand-ins, starts the stand-in
# search node in its own process, keeping its data in stubs/search-engine/data across runs, then
# the host that loads the analytics, with the add-ons of stubs/host/addons on its classpath. Lines
# typed on standard input are broadcast as events; the node stops when the host stops.
set -euo pipefail
cd "$(dirname "$0")/../.."
export JAVA_HOME="$(ls -d /usr/lib/jvm/temurin-2*-jdk-* | head -n 1)"

mvn -q -B -DskipTests package -pl stubs/host,stubs/search-engine -am

data=stubs/search-engine/data
mkdir -p "$data"
rm -f "$data/url"
"$JAVA_HOME/bin/java" -cp "stubs/search-engine/target/classes:$(cat stubs/search-engine/target/classpath.txt)" \
  io.melbetro.analytics.stubs.search.SearchEngine "$data" "${SEARCH_ENGINE_PORT:-9250}" > "$data/url" 2> "$data/node.log" &
node=$!
trap 'kill "$node" 2> /dev/null; wait "$node" 2> /dev/null || true' EXIT
until [ -s "$data/url" ]; do
  kill -0 "$node" 2> /dev/null || { echo "The search node did not start, see $data/node.log" >&2; exit 1; }
  sleep 1
done

addons=""
for addon in stubs/host/addons/*; do
  [ "$addon" = stubs/host/addons/README.md ] || addons="$addons:$addon"
done
echo "Analytics: http://127.0.0.1:${ANALYTICS_PORT:-8080}/analytics/rest (search node: $(cat "$data/url"))"
"$JAVA_HOME/bin/java" -cp "stubs/host/target/classes:$(cat stubs/host/target/classpath.txt)$addons" \
  io.melbetro.analytics.stubs.host.AnalyticsHost --analytics.es.url="$(cat "$data/url")"
