CREATE TABLE IF NOT EXISTS `portals` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `portal_properties` (
  `module` varchar(32) NOT NULL,
  `name` varchar(64) NOT NULL,
  `value` varchar(255) NOT NULL,
  PRIMARY KEY (`module`, `name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS `portal_messages` (
  `portal_id` int(11) NOT NULL,
  `lang` varchar(16) NOT NULL,
  `name` varchar(64) NOT NULL,
  `message` text NOT NULL,
  PRIMARY KEY (`portal_id`, `lang`, `name`),
  FOREIGN KEY (`portal_id`) REFERENCES `portals` (`id`) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8;
