#!/bin/sh
# Stand-in for the external AAA server that ProxyVerticle forwards to: Debian's freeradius
# (apt-get install freeradius), run in the foreground from a copy of its configuration with a
# client entry for this machine holding the NAS secret, the Cyberix dictionary and a users file.
# Usage: stubs/freeradius/aaa.sh [secret] [auth port]  (defaults testing123 and 1812; the
# accounting port is the next one). Set the PCRF's aaa.host 127.0.0.1, aaa.secret, aaa.auth.port
# and aaa.acct.port to match; the secret must be the NAS's, since relayed passwords stay hidden
# with it.
set -e
SECRET=${1:-testing123}
PORT=${2:-1812}
HERE=$(cd "$(dirname "$0")" && pwd)
DIR=${AAA_DIR:-/tmp/pcrf-aaa}

. "$HERE/config.sh"
cat > "$DIR/mods-config/files/authorize" <<'EOF'
bob	Cleartext-Password := "hello"
	Reply-Message := "Hello, %{User-Name}",
	Session-Timeout := 3600

DEFAULT	Cyberix-Portal-Authentication == "Authenticated", Auth-Type := Accept
	Reply-Message := "Portal user %{User-Name} from %{Cyberix-Domain}"
EOF
# the default server listens on 127.0.0.1 only, on the given ports
sed -i -e '/^listen {/,/^}/d' -e "/^server default {/a listen {\n\ttype = auth\n\tipaddr = 127.0.0.1\n\tport = $PORT\n}\nlisten {\n\ttype = acct\n\tipaddr = 127.0.0.1\n\tport = $((PORT + 1))\n}" "$DIR/sites-available/default"
exec freeradius -X -d "$DIR"
