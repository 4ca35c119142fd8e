#!/usr/bin/env bash
# Stand-in hosts for a run of the PCRF on this machine: creates the databases the PCRF reads
# (MariaDB on 127.0.0.1:3306, root) from stubs/sql, then starts in the background, on 127.0.0.1,
# the Mongo stand-in (read once by the V2 migration at start), the NAS that answers CoA and
# Disconnect (UDP 3799), the EMS northbound stand-in (HTTP 18080) and the APB stand-in (HTTP 8090,
# the sample's apb_host/apb_port) holding the stations of APB_STATIONS (see ApbServer).
# Usage: stubs/start-hosts.sh [config.json]   (default config/cyberix-pcrf.json); logs in target/hosts/.
set -euo pipefail
cd "$(dirname "$0")/.."
config=$(realpath "${1:-config/cyberix-pcrf.json}")

for db in cyberix_ems radius wireless ott; do
  if mysql -h 127.0.0.1 -u root -e "CREATE DATABASE $db" 2>/dev/null; then
    file=${db#cyberix_}
    mysql -h 127.0.0.1 -u root "$db" < "stubs/sql/$file.sql"
  fi
done
mysql -h 127.0.0.1 -u root -e "CREATE DATABASE IF NOT EXISTS cyberix_pcrf"

mvn -B -q -pl radius-lib -am install -DskipTests
mvn -B -q -pl pcrf compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
cp="pcrf/target/classes:$(cat pcrf/target/cp.txt)"
mkdir -p target/hosts
nohup java -cp "$cp" org.cyberix.mongo.MongoLauncher "$config" > target/hosts/mongo.log 2>&1 &
nohup java -cp "$cp" -Dnas.port=3799 -Dnas.answer=ack org.cyberix.stubs.nas.CoaNas > target/hosts/nas.log 2>&1 &
nohup java -cp "$cp" org.cyberix.softwlc.stubs.ems.EmsNbiStandIn 18080 > target/hosts/ems.log 2>&1 &
nohup java -cp "$cp" org.cyberix.apb.ApbServer 127.0.0.1 8090 ${APB_STATIONS:-} > target/hosts/apb.log 2>&1 &
echo "hosts started; logs in target/hosts/"
