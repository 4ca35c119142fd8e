-- Stand-in for the wireless database (config sql.wireless, default wireless), which another system
-- owns: only the tables and columns the PCRF reads. Load into an empty database, e.g.
--   mysql wireless < stubs/sql/wireless.sql

CREATE TABLE SSID (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    domain_name VARCHAR(255) NOT NULL,
    security INT NOT NULL DEFAULT 0,
    ssidtype INT NOT NULL DEFAULT 0,
    status INT NOT NULL DEFAULT 0
);

-- vlanid, bridgeLocation, apCaptivePortalVirtualPortalName, radiusAcctPeriod, trafficModeVAP,
-- status, switchCommunity, vrf, opt82Require, vlanPrio
CREATE TABLE SSID_PARAMS (
    parent_id INT NOT NULL,
    param_name VARCHAR(255) NOT NULL,
    param_value VARCHAR(255)
);

-- Link of an SSID to an AP domain; nas_ip holds the AP domain path
CREATE TABLE SSID_LINK (
    id INT AUTO_INCREMENT PRIMARY KEY,
    ssid_id INT NOT NULL,
    nas_ip VARCHAR(255) NOT NULL
);

-- Parameters of a link, over the SSID_PARAMS of its SSID
CREATE TABLE SSID_EXTENDED (
    link_id INT NOT NULL,
    param_name VARCHAR(255) NOT NULL,
    param_value VARCHAR(255)
);
