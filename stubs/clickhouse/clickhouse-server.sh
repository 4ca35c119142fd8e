#!/usr/bin/env bash
# Host for the ClickHouse sink of AcctDbStoreVerticle (accounting.options.use_clickhouse, config
# clickhouse, url jdbc:clickhouse://127.0.0.1:<http port>/radius?compress=0, as this build
# answers nothing to compressed requests): Debian's clickhouse-server
# (apt-get install clickhouse-server clickhouse-client; Debian builds it for amd64 only) on
# 127.0.0.1, with its data under data-dir, and the radius.radacct table of radacct.sql.
# Usage: stubs/clickhouse/clickhouse-server.sh [http-port] [data-dir]   (defaults 8123 and
# /tmp/pcrf-clickhouse; the native port is http-port+777). Runs in the foreground.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
port=${1:-8123}
data=${2:-/tmp/pcrf-clickhouse}
tcp=$((port + 777))
mkdir -p "$data/tmp"
cat > "$data/config.xml" <<XML
<yandex>
    <logger>
        <level>warning</level>
        <log>$data/clickhouse-server.log</log>
        <errorlog>$data/clickhouse-server.err.log</errorlog>
    </logger>
    <listen_host>127.0.0.1</listen_host>
    <http_port>$port</http_port>
    <tcp_port>$tcp</tcp_port>
    <path>$data/</path>
    <tmp_path>$data/tmp/</tmp_path>
    <users_config>/etc/clickhouse-server/users.xml</users_config>
    <default_profile>default</default_profile>
    <default_database>default</default_database>
    <mark_cache_size>536870912</mark_cache_size>
</yandex>
XML
clickhouse-server --config-file="$data/config.xml" &
server=$!
trap 'kill $server' INT TERM
for _ in $(seq 1 30); do
  clickhouse-client --host 127.0.0.1 --port "$tcp" --query "SELECT 1" >/dev/null 2>&1 && break
  sleep 1
done
clickhouse-client --host 127.0.0.1 --port "$tcp" --multiquery < "$here/radacct.sql"
echo "ClickHouse on 127.0.0.1:$port (http), $tcp (native); radius.radacct ready"
wait $server
