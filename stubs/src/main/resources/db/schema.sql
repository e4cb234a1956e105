-- Stand-in for the platform's tables: the custom attributes, the replication targets and the
-- resync procedure. Safe to run again.
CREATE TABLE IF NOT EXISTS CustomAttr (
  ism VARCHAR NOT NULL,
  entity VARCHAR NOT NULL,
  name VARCHAR NOT NULL,
  type VARCHAR,
  repType INT DEFAULT 0 NOT NULL,
  PRIMARY KEY (ism, entity, name)
);
CREATE TABLE IF NOT EXISTS ReplTargets (
  name VARCHAR PRIMARY KEY,
  status INT DEFAULT 0 NOT NULL,
  activity INT DEFAULT 0 NOT NULL,
  updates INT DEFAULT 0 NOT NULL,
  updatesSinceErr INT DEFAULT 0 NOT NULL,
  lastReplication TIMESTAMP,
  lastDMS VARCHAR,
  errorMsg VARCHAR,
  errorDet VARCHAR,
  errorReas VARCHAR,
  errorHttp INT DEFAULT 0 NOT NULL,
  errorTime TIMESTAMP,
  errorDMS VARCHAR
);
CREATE ALIAS IF NOT EXISTS ResyncTarget FOR 'net.syralia.dp.db.CustomProcs.resync';
