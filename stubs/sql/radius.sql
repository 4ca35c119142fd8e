-- Stand-in for the RADIUS database (config radius, default radius), which the RADIUS server and
-- the EMS own: only the tables and columns the PCRF reads and writes. Domains in the rad* tables,
-- service and radacct are stored reversed character by character. Load into an empty database,
-- e.g. mysql radius < stubs/sql/radius.sql

-- Tariffs (TariffLoader, MySqlTariffStorageVersion2, CheckState/CheckCronUsersAp)
CREATE TABLE TARIFF (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tariff_code VARCHAR(255) NOT NULL,
    domain_name VARCHAR(255)
);

CREATE TABLE TARIFF_PARAMS (
    parent_id INT NOT NULL,
    param_name VARCHAR(255) NOT NULL,
    param_value VARCHAR(255)
);

CREATE TABLE radusergroup (
    username VARCHAR(255) NOT NULL,
    userdomain VARCHAR(255) NOT NULL,
    groupname VARCHAR(255) NOT NULL,
    groupdomain VARCHAR(255)
);

-- The upsert of Cyberix-User-Deactivated (UpdateQuotaVerticle) needs the unique key.
CREATE TABLE radcheck (
    id INT AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(255) NOT NULL,
    domain VARCHAR(255) NOT NULL,
    attribute VARCHAR(64) NOT NULL,
    op CHAR(2) NOT NULL DEFAULT '==',
    value VARCHAR(255),
    UNIQUE KEY radcheck_attr (username, domain, attribute)
);

CREATE TABLE radreply (
    id INT AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(255) NOT NULL,
    domain VARCHAR(255) NOT NULL,
    attribute VARCHAR(64) NOT NULL,
    op CHAR(2) NOT NULL DEFAULT '=',
    value VARCHAR(255)
);

CREATE TABLE radgroupreply (
    id INT AUTO_INCREMENT PRIMARY KEY,
    groupname VARCHAR(255) NOT NULL,
    domain VARCHAR(255),
    attribute VARCHAR(64) NOT NULL,
    op CHAR(2) NOT NULL DEFAULT '=',
    value VARCHAR(255)
);

CREATE TABLE radgroupcheck (
    id INT AUTO_INCREMENT PRIMARY KEY,
    groupname VARCHAR(255) NOT NULL,
    attribute VARCHAR(64) NOT NULL,
    op CHAR(2) NOT NULL DEFAULT '==',
    value VARCHAR(255)
);

CREATE TABLE radcommon (
    id INT AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(255) NOT NULL,
    domain VARCHAR(255) NOT NULL,
    attribute VARCHAR(64) NOT NULL,
    op CHAR(2) NOT NULL DEFAULT '=',
    value VARCHAR(255)
);

CREATE TABLE radstat (
    username VARCHAR(255) NOT NULL,
    userdomain VARCHAR(255) NOT NULL,
    deactivated TINYINT(1) NOT NULL DEFAULT 0
);

-- Service profiles (ServiceStorageVerticle)
CREATE TABLE service (
    username VARCHAR(255) NOT NULL,
    domain VARCHAR(255) NOT NULL,
    attribute VARCHAR(64) NOT NULL,
    op CHAR(2) NOT NULL DEFAULT '=',
    value VARCHAR(255)
);

-- Scripts: the services of a script title in exec_order
CREATE TABLE PCRF_SCRIPTS (
    title VARCHAR(255) NOT NULL,
    domain VARCHAR(255) NOT NULL,
    service VARCHAR(255) NOT NULL,
    exec_order INT NOT NULL
);

-- Accounting (RadAcctBuildQueryImpl, FreeradConst.AcctFields); times are local "yyyy-MM-dd HH:mm:ss"
CREATE TABLE radacct (
    radacctid BIGINT AUTO_INCREMENT PRIMARY KEY,
    acctsessionid VARCHAR(64),
    acctuniqueid VARCHAR(32),
    username VARCHAR(255),
    domain VARCHAR(255),
    realm VARCHAR(64),
    nasipaddress VARCHAR(64),
    nasportid VARCHAR(255),
    nasporttype VARCHAR(32),
    acctstarttime DATETIME,
    acctupdatetime DATETIME,
    acctstoptime DATETIME,
    acctsessiontime BIGINT,
    acctauthentic VARCHAR(32),
    connectinfo_start VARCHAR(255),
    connectinfo_stop VARCHAR(255),
    acctinputoctets BIGINT,
    acctoutputoctets BIGINT,
    calledstationid VARCHAR(64),
    callingstationid VARCHAR(64),
    acctterminatecause VARCHAR(32),
    servicetype VARCHAR(32),
    framedprotocol VARCHAR(32),
    framedipaddress VARCHAR(64),
    inputpacketsdrop BIGINT,
    outputpacketsdrop BIGINT,
    inputbytesdrop BIGINT,
    outputbytesdrop BIGINT,
    outputpacketlost BIGINT,
    acctstartdelay BIGINT,
    acctstopdelay BIGINT,
    acctl2interface VARCHAR(255),
    acctapdomain VARCHAR(255),
    acctapid VARCHAR(255),
    acctssid VARCHAR(255),
    acctinterval INT,
    security INT,
    ssidtype INT
);
