#!/usr/bin/env bash
# What a Debian machine needs, run as root: PostgreSQL 15 with PostGIS started on localhost, with
# database and user calnovan (password calnovan); SpatiaLite; gcc for the SpatiaLite name shim.
set -euo pipefail
apt-get update -q
DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql postgresql-15-postgis-3 libsqlite3-mod-spatialite gcc maven
pg_ctlcluster 15 main status >/dev/null || pg_ctlcluster 15 main start
cd /tmp
su postgres -c "psql -q -v ON_ERROR_STOP=1" <<'SQL'
SELECT 'CREATE ROLE calnovan LOGIN PASSWORD ''calnovan''' WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'calnovan')\gexec
SELECT 'CREATE DATABASE calnovan OWNER calnovan' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'calnovan')\gexec
\c calnovan
CREATE EXTENSION IF NOT EXISTS postgis;
SQL
