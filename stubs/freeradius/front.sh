#!/bin/sh
# Stand-in for the FreeRADIUS front end that the NAS talks to and that calls the PCRF's REST back
# end (FreeradiusVerticle, aaa.rest.port): Debian's freeradius with rlm_rest and rlm_json
# (apt-get install freeradius freeradius-rest), run in the foreground from a copy of its
# configuration. authorize posts {"request": ...} to /auth, post-auth posts {"request": ...,
# "reply": ...} to /postauth/<reply Packet-Type>; a 401 rejects. Passwords are checked here from a
# users file with bob/hello.
# Usage: stubs/freeradius/front.sh [secret] [auth port] [rest port]  (defaults testing123, 1812
# and 7080); the client entry is 127.0.0.1 with the secret.
set -e
SECRET=${1:-testing123}
PORT=${2:-1812}
REST_PORT=${3:-7080}
HERE=$(cd "$(dirname "$0")" && pwd)
DIR=${FRONT_DIR:-/tmp/pcrf-front}

. "$HERE/config.sh"
cat > "$DIR/mods-config/files/authorize" <<'EOF'
bob	Cleartext-Password := "hello"
EOF
# attributes as FreeradiusVerticle reads them: {"Name": {"type": ..., "value": ["..."]}}
rm -f "$DIR/mods-enabled/eap" "$DIR/sites-enabled/"*
cat > "$DIR/mods-enabled/json" <<'EOF'
json {
	encode {
		output_mode = object
		value {
			single_value_as_array = yes
			always_string = yes
		}
	}
}
EOF
cat > "$DIR/mods-enabled/rest" <<EOF
rest {
	connect_uri = "http://127.0.0.1:$REST_PORT"
	authorize {
		uri = "\${..connect_uri}/auth"
		method = 'post'
		body = 'json'
		data = "{\"request\": %{json_encode:&request:[*] !&User-Password}}"
	}
	post-auth {
		uri = "\${..connect_uri}/postauth/%{reply:Packet-Type}"
		method = 'post'
		body = 'json'
		data = "{\"request\": %{json_encode:&request:[*] !&User-Password}, \"reply\": %{json_encode:&reply:[*]}}"
	}
	pool {
		start = 0
		min = 0
		max = 4
		spare = 1
		uses = 0
		retry_delay = 30
		lifetime = 0
		idle_timeout = 60
	}
}
EOF
cat > "$DIR/sites-enabled/front" <<EOF
server front {
	listen {
		type = auth
		ipaddr = 127.0.0.1
		port = $PORT
	}
	authorize {
		preprocess
		rest
		files
		pap
	}
	authenticate {
		Auth-Type PAP {
			pap
		}
	}
	post-auth {
		rest
		Post-Auth-Type REJECT {
			rest
		}
	}
}
EOF
exec freeradius -X -d "$DIR"
