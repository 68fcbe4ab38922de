-- The LifeJacket store (MariaDB): load as the database administrator, e.g. sudo mariadb < lifejacket.sql
CREATE DATABASE IF NOT EXISTS xwalk;

CREATE TABLE IF NOT EXISTS xwalk.lifejacket (
	lifejacket_uuid VARCHAR(64) NOT NULL,
	neighborhood_id_digest VARCHAR(64) NOT NULL,
	error_message_image LONGBLOB,
	creation_date DATETIME(3),
	PRIMARY KEY (lifejacket_uuid, neighborhood_id_digest)
);

-- The user that properties/*Reservoir.properties name
CREATE USER IF NOT EXISTS 'aqueduct'@'localhost' IDENTIFIED BY 'aqueduct';
CREATE USER IF NOT EXISTS 'aqueduct'@'127.0.0.1' IDENTIFIED BY 'aqueduct';
GRANT ALL PRIVILEGES ON xwalk.* TO 'aqueduct'@'localhost';
GRANT ALL PRIVILEGES ON xwalk.* TO 'aqueduct'@'127.0.0.1';
