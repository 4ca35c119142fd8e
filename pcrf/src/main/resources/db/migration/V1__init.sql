-- The PCRF's own database (config sql.pcrf): the tables the map stores and verticles read and
-- write, and the targets of db.javamigrations.V2__Mongo_To_Mysql.

-- Sessions map (UserSessionStore); the upsert needs the unique key.
CREATE TABLE sessions (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    nas_ip VARCHAR(64) NOT NULL,
    vrf VARCHAR(64) NOT NULL,
    session VARCHAR(128) NOT NULL,
    user_name VARCHAR(255),
    user_domain VARCHAR(255),
    l2interface VARCHAR(255),
    tariff VARCHAR(255),
    tariff_domain VARCHAR(255),
    ap_domain VARCHAR(255),
    auth_status INT,
    acct_status INT,
    mac VARCHAR(32),
    acctinterval INT,
    session_timeout BIGINT,
    last_activity DATETIME,
    start_date DATETIME,
    stop_date DATETIME,
    auth_date DATETIME,
    acctsessiontime BIGINT,
    calledstationid VARCHAR(255),
    framedipaddress VARCHAR(64),
    framedprotocol VARCHAR(64),
    nasportid VARCHAR(255),
    nasporttype VARCHAR(64),
    acctssid VARCHAR(255),
    connectinfoStart VARCHAR(255),
    connectinfoStop VARCHAR(255),
    subscriber_version INT,
    advertising TINYINT(1) NOT NULL DEFAULT 0,
    ap_bytes_input_octets_64 BIGINT,
    ap_bytes_output_octets_64 BIGINT,
    ap_bytes_inputpacketsdrop BIGINT,
    ap_bytes_outputpacketsdrop BIGINT,
    ap_bytes_inputbytesdrop BIGINT,
    ap_bytes_outputbytesdrop BIGINT,
    ap_bytes_outputpacketlost BIGINT,
    idle_timeout BIGINT,
    UNIQUE KEY sessions_key (session, nas_ip, vrf),
    KEY sessions_user (user_name, user_domain)
);

-- Counters of a session per L2 interface
CREATE TABLE l2_sessions (
    session_id BIGINT NOT NULL,
    l2interface VARCHAR(255) NOT NULL,
    inputoctets BIGINT,
    outputoctets BIGINT,
    inputpacketsdrop BIGINT,
    outputpacketsdrop BIGINT,
    inputbytesdrop BIGINT,
    outputbytesdrop BIGINT,
    outputpacketlost BIGINT,
    PRIMARY KEY (session_id, l2interface),
    FOREIGN KEY (session_id) REFERENCES sessions(id) ON DELETE CASCADE
);

-- subnet_type: SubnetType number
CREATE TABLE subnets (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    subnet_name VARCHAR(255),
    location VARCHAR(255),
    user_domain VARCHAR(255),
    ssid_name VARCHAR(255),
    mac VARCHAR(32),
    portal_id VARCHAR(255),
    vrf VARCHAR(64),
    nas_ip VARCHAR(64),
    ap_domain VARCHAR(255),
    ap_id VARCHAR(255),
    subnet_type INT,
    KEY subnets_nas (nas_ip, location),
    KEY subnets_mac (mac)
);

CREATE TABLE vrf (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(64) NOT NULL,
    secret VARCHAR(255),
    port INT,
    KEY vrf_name (name)
);

CREATE TABLE macs (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    mac VARCHAR(32) NOT NULL,
    user_name VARCHAR(255),
    user_domain VARCHAR(255),
    open_timeout INT,
    expires DATETIME,
    last_activity DATETIME,
    KEY macs_mac (mac, user_domain)
);

CREATE TABLE shapers (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ap_domain VARCHAR(255) NOT NULL,
    auto_created TINYINT(1) NOT NULL DEFAULT 0,
    average_up BIGINT,
    average_down BIGINT,
    peak_up BIGINT,
    peak_down BIGINT,
    KEY shapers_domain (ap_domain)
);

CREATE TABLE ssid_shapers (
    shaper_id BIGINT NOT NULL,
    ssid_name VARCHAR(255),
    ssid_domain VARCHAR(255),
    average_up BIGINT,
    average_down BIGINT,
    peak_up BIGINT,
    peak_down BIGINT,
    FOREIGN KEY (shaper_id) REFERENCES shapers(id) ON DELETE CASCADE
);

-- list_type: PHONE or MAC
CREATE TABLE access_lists (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    domain VARCHAR(255),
    access_type VARCHAR(64),
    list_type VARCHAR(16)
);

CREATE TABLE access_list_content (
    access_list_id BIGINT NOT NULL,
    content VARCHAR(255),
    FOREIGN KEY (access_list_id) REFERENCES access_lists(id) ON DELETE CASCADE
);

CREATE TABLE filters (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    domain VARCHAR(255),
    access_type VARCHAR(64),
    KEY filters_name (name)
);

-- content_type: urls, regexps, ipmasks or tcpipmasks
CREATE TABLE filter_content (
    filter_id BIGINT NOT NULL,
    content_type VARCHAR(16),
    content TEXT,
    FOREIGN KEY (filter_id) REFERENCES filters(id) ON DELETE CASCADE
);

-- The upserts of the service verticles need the unique key.
CREATE TABLE services (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_name VARCHAR(128) NOT NULL,
    user_domain VARCHAR(128) NOT NULL,
    service_name VARCHAR(128) NOT NULL,
    service_domain VARCHAR(128) NOT NULL,
    quota_time BIGINT,
    quota_volume BIGINT,
    quota_cron TIMESTAMP NULL DEFAULT NULL,
    UNIQUE KEY services_key (user_name, user_domain, service_name, service_domain)
);

CREATE TABLE scripts (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255),
    user_name VARCHAR(255),
    domain VARCHAR(255),
    step INT NOT NULL DEFAULT 0
);

CREATE TABLE apps (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255),
    domain VARCHAR(255)
);

CREATE TABLE app_content (
    app_id BIGINT NOT NULL,
    app_name VARCHAR(255),
    FOREIGN KEY (app_id) REFERENCES apps(id) ON DELETE CASCADE
);

-- CoA log (CoaLogStorageTools); its child rows go with the coalog row.
CREATE TABLE coalog (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    command VARCHAR(64),
    subCommand VARCHAR(64),
    coa_type VARCHAR(16),
    nas_ip VARCHAR(64),
    session VARCHAR(128),
    vrf VARCHAR(64),
    node_id VARCHAR(255),
    ap_ip VARCHAR(64),
    filter_id VARCHAR(255),
    service_name VARCHAR(255),
    apps_id VARCHAR(255),
    queued_date DATETIME,
    complete_date DATETIME,
    message_key VARCHAR(255),
    message TEXT,
    code INT
);

CREATE TABLE coalog_avpairs (
    coalog_id BIGINT NOT NULL,
    avpair VARCHAR(1024),
    FOREIGN KEY (coalog_id) REFERENCES coalog(id) ON DELETE CASCADE
);

CREATE TABLE coalog_service_list (
    coalog_id BIGINT NOT NULL,
    service VARCHAR(255),
    FOREIGN KEY (coalog_id) REFERENCES coalog(id) ON DELETE CASCADE
);

CREATE TABLE coalog_args (
    coalog_id BIGINT NOT NULL,
    arg VARCHAR(1024),
    arg_number INT,
    FOREIGN KEY (coalog_id) REFERENCES coalog(id) ON DELETE CASCADE
);
