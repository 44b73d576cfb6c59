-- Minophen drug monographs, one row per drug.

-- minophen_core.db
CREATE TABLE drugs (id INTEGER PRIMARY KEY, name TEXT NOT NULL, monograph TEXT);
