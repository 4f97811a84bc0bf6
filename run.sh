#!/usr/bin/env bash
# Starts the ontology editor service with its hosts: Apache Jena Fuseki (dataset /ontocode on
# port 3030), the MongoDB stand-in (stubs/mongo, port 27017), the rule engine stand-in
# (stubs/rule-engine, port 8089), then the service on port 8080
# with ./data. Builds first if needed. Stops what it started when the service stops.
set -euo pipefail
cd "$(dirname "$0")"

FUSEKI_VERSION=5.6.0
FUSEKI_PORT=${FUSEKI_PORT:-3030}
MONGO_PORT=${MONGO_PORT:-27017}
RULE_ENGINE_PORT=${RULE_ENGINE_PORT:-8089}
SERVICE_JAR=002_owlEditor/target/owlEditor-0.0.1-SNAPSHOT.jar
MONGO_JAR=stubs/mongo/target/mongo-stub-0.0.1-SNAPSHOT.jar
RULE_ENGINE_JAR=stubs/rule-engine/target/rule-engine-stub-0.0.1-SNAPSHOT.jar
FUSEKI_JAR=.run/jena-fuseki-server-$FUSEKI_VERSION.jar

if [ ! -f "$SERVICE_JAR" ] || [ ! -f "$MONGO_JAR" ] || [ ! -f "$RULE_ENGINE_JAR" ] || [ -n "${REBUILD:-}" ]; then
  mvn -B -q -DskipTests package
fi
mkdir -p .run data
if [ ! -f "$FUSEKI_JAR" ]; then
  mvn -B -q dependency:copy -Dartifact=org.apache.jena:jena-fuseki-server:$FUSEKI_VERSION \
    -DoutputDirectory=.run
fi

pids=()
cleanup() { for p in "${pids[@]}"; do kill "$p" 2>/dev/null || true; done; wait 2>/dev/null || true; }
trap cleanup EXIT INT TERM

wait_port() {
  for _ in $(seq 1 120); do
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
    sleep 0.5
  done
  echo "port $1 did not open" >&2; exit 1
}

(cd .run && exec java -jar "jena-fuseki-server-$FUSEKI_VERSION.jar" --port "$FUSEKI_PORT" --mem --update /ontocode) \
  > .run/fuseki.log 2>&1 &
pids+=($!)
java -jar "$MONGO_JAR" "$MONGO_PORT" > .run/mongo.log 2>&1 &
pids+=($!)
java -jar "$RULE_ENGINE_JAR" "$RULE_ENGINE_PORT" > .run/rule-engine.log 2>&1 &
pids+=($!)
wait_port "$FUSEKI_PORT"
wait_port "$MONGO_PORT"
wait_port "$RULE_ENGINE_PORT"

ONTOCODE_RULE_ENGINE_URL="http://127.0.0.1:$RULE_ENGINE_PORT" java -jar "$SERVICE_JAR" \
  --spring.data.mongodb.uri="mongodb://127.0.0.1:$MONGO_PORT/ontocode" \
  --ontocode.data.dir=./data "$@" &
pids+=($!)
wait "${pids[-1]}"
