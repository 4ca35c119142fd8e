-- Stand-in for the EMS database (config sql.ems, default cyberix_ems), which another system owns:
-- only the tables and columns the PCRF reads. Load into an empty database, e.g.
--   mysql cyberix_ems < stubs/sql/ems.sql

-- Domain tree (DomainLoader): pathMD5 = MD5 of the domain path; parentId 0 or NULL at the root.
CREATE TABLE DOMAINS (
    id INT AUTO_INCREMENT PRIMARY KEY,
    parentId INT,
    pathMD5 CHAR(32) NOT NULL,
    KEY domains_path (pathMD5)
);

-- region_id is the parameter read
CREATE TABLE DOMAIN_PARAMS (
    domain_id INT NOT NULL,
    param_name VARCHAR(255) NOT NULL,
    param_value VARCHAR(255)
);

-- Cells of AP domains with their NAS MACs (CellLoader)
CREATE TABLE CYBERIX_OBJ_CELL (
    domain VARCHAR(255) NOT NULL,
    cell VARCHAR(255) NOT NULL,
    nas_mac VARCHAR(32),
    pid INT NOT NULL DEFAULT 0
);

-- AP domain (stored reversed) by IP (GeoObjectLoader)
CREATE TABLE CYBERIX_OBJ_GEO (
    ip VARCHAR(64) NOT NULL,
    domain VARCHAR(255) NOT NULL
);

-- NAS by IP: its domain, RADIUS secret and type, one of CiscoWLC, HuaweiWLC, WEP, ESR (NasLoader)
CREATE TABLE CYBERIX_OBJ_NAS (
    ip VARCHAR(64) NOT NULL PRIMARY KEY,
    domain VARCHAR(255),
    secret VARCHAR(255),
    type VARCHAR(32)
);
