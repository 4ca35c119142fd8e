# Sourced by aaa.sh and front.sh: a fresh copy of Debian's freeradius configuration in $DIR, with a
# client entry for 127.0.0.1 holding $SECRET and the Cyberix dictionary from $HERE.
rm -rf "$DIR"
cp -a /etc/freeradius/3.0 "$DIR"
cat > "$DIR/clients.conf" <<EOF
client local {
	ipaddr = 127.0.0.1
	secret = $SECRET
}
EOF
cp "$HERE/dictionary.cyberix" "$DIR/dictionary.cyberix"
echo '$INCLUDE dictionary.cyberix' >> "$DIR/dictionary"
