-- Stand-in for the OTT database (config sql.ott, default ott), which another system owns: only the
-- table the PCRF reads (OttVerticle). Load into an empty database, e.g. mysql ott < stubs/sql/ott.sql

CREATE TABLE xauth (
    ipsec_login VARCHAR(255) NOT NULL PRIMARY KEY,
    ipsec_pass VARCHAR(255)
);
