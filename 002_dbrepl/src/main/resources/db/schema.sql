-- The plug-in's tables. Safe to run again.
-- ReplQueue and ResyncQueue take their seq from one sequence, so that the requests of a resync
-- and the ones queued after it keep rising above the LastSeq of the target.
CREATE SEQUENCE IF NOT EXISTS ReplSeq;
CREATE TABLE IF NOT EXISTS ReplQueue (
  seq INT DEFAULT NEXT VALUE FOR ReplSeq PRIMARY KEY,
  created TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  opcode INT NOT NULL,
  payload VARCHAR,
  target VARCHAR NOT NULL
);
CREATE TABLE IF NOT EXISTS ResyncQueue (
  seq INT DEFAULT NEXT VALUE FOR ReplSeq PRIMARY KEY,
  created TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  opcode INT NOT NULL,
  payload VARCHAR,
  target VARCHAR NOT NULL
);
CREATE TABLE IF NOT EXISTS TargetLocks (
  target VARCHAR PRIMARY KEY,
  server VARCHAR,
  expiration TIMESTAMP
);
-- On a DAS: the seq of the last request applied; one row.
CREATE TABLE IF NOT EXISTS LastSeq (
  seq INT NOT NULL
);
INSERT INTO LastSeq SELECT 0 WHERE NOT EXISTS (SELECT * FROM LastSeq);
