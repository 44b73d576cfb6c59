-- minophen_core.db: one row per drug monograph.
CREATE TABLE drugs (id INTEGER PRIMARY KEY, name TEXT NOT NULL, monograph TEXT);
