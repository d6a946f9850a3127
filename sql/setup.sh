#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is missing, starts it, and creates the database,
# the user and the table that cfg/mobileBanking.properties and cfg/ussdmerchant.xml name.
# Safe to run again.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! dpkg -s mariadb-server >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    service mariadb start
fi
db=$(sed -n 's|^CARDDBURL=jdbc:mysql://[^/]*/\([^?]*\).*|\1|p' cfg/mobileBanking.properties)
user=$(sed -n 's|.*<username>\(.*\)</username>.*|\1|p' cfg/ussdmerchant.xml)
pass=$(sed -n 's|.*<password>\(.*\)</password>.*|\1|p' cfg/ussdmerchant.xml)
mariadb <<SQL
CREATE DATABASE IF NOT EXISTS \`$db\`;
CREATE USER IF NOT EXISTS '$user'@'127.0.0.1' IDENTIFIED BY '$pass';
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$pass';
GRANT ALL ON \`$db\`.* TO '$user'@'127.0.0.1';
GRANT ALL ON \`$db\`.* TO '$user'@'localhost';
SQL
mariadb "$db" < sql/cardholder.sql
echo "MariaDB ready: database $db, user $user"
