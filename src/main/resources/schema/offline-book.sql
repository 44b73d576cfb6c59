-- Offline book package: one folder per book under the books root, with info.json and these databases.
-- Each "-- <name>.db" line starts the statements of that database file.

-- toc.db
CREATE TABLE toc (id INTEGER PRIMARY KEY, parent_id INTEGER NOT NULL DEFAULT 0, title TEXT, content_id TEXT, sort_order INTEGER);

-- content.db
CREATE TABLE content (id TEXT PRIMARY KEY, title TEXT, html TEXT);

-- images.db
CREATE TABLE images (id TEXT PRIMARY KEY, mime TEXT, data BLOB);

-- thumbs.db
CREATE TABLE thumbs (id TEXT PRIMARY KEY, text TEXT, mime TEXT, data BLOB);

-- abstracts.db
CREATE TABLE abstracts (id TEXT, topic_id TEXT, html TEXT);

-- fts.db
CREATE VIRTUAL TABLE fts USING fts4 (content_id, title, body);

-- search.db (topic books of type uptodate2)
CREATE TABLE query (id INTEGER, word TEXT, weight INTEGER);
CREATE TABLE query_topic (id INTEGER PRIMARY KEY, x_topic_hits TEXT);
CREATE TABLE topic (id INTEGER PRIMARY KEY, title TEXT);
