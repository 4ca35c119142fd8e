#!/usr/bin/env bash
# Stand-in host for the Kafka broker that McDonaldsVerticle produces to (kafka.producer
# bootstrap.servers): a real Apache Kafka broker (org.apache.kafka:kafka_2.13 3.9.1 from Maven
# Central, which still speaks the protocol of the kafka-clients 2.1.0 the program uses) as one
# KRaft node (broker and controller) on 127.0.0.1, topics created on first use.
# Usage: stubs/kafka/kafka-broker.sh [port] [data-dir]   (defaults 9092 and /tmp/pcrf-kafka;
# the controller listens on port+1). Runs in the foreground; stop it with Ctrl-C or kill.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
port=${1:-9092}
data=${2:-/tmp/pcrf-kafka}
lib=$here/target/lib
if [ ! -d "$lib" ]; then
  mvn -B -q -f "$here/pom.xml" dependency:copy-dependencies -DoutputDirectory="$lib"
fi
mkdir -p "$data"
cat > "$data/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:$((port + 1))
listeners=PLAINTEXT://127.0.0.1:$port,CONTROLLER://127.0.0.1:$((port + 1))
advertised.listeners=PLAINTEXT://127.0.0.1:$port
controller.listener.names=CONTROLLER
inter.broker.listener.name=PLAINTEXT
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$data/logs
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
auto.create.topics.enable=true
PROPS
cat > "$data/log4j.properties" <<PROPS
log4j.rootLogger=WARN, stdout
log4j.logger.kafka.server.KafkaServer=INFO
log4j.logger.kafka.server.KafkaRaftServer=INFO
log4j.appender.stdout=org.apache.log4j.ConsoleAppender
log4j.appender.stdout.layout=org.apache.log4j.PatternLayout
log4j.appender.stdout.layout.ConversionPattern=[%d] %p %m (%c)%n
PROPS
java=(java -Dlog4j.configuration="file:$data/log4j.properties" -cp "$lib/*")
if [ ! -f "$data/logs/meta.properties" ]; then
  "${java[@]}" kafka.tools.StorageTool format -t "$("${java[@]}" kafka.tools.StorageTool random-uuid)" \
    -c "$data/server.properties"
fi
exec "${java[@]}" kafka.Kafka "$data/server.properties"
