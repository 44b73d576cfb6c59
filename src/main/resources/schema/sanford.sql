-- Sanford guide: bundled assets, documents and announcements.

-- sanford_perfect_production.db
CREATE TABLE app_assets (file_path TEXT PRIMARY KEY, file_content BLOB);
CREATE TABLE documents (uuid TEXT PRIMARY KEY, parent_uuid TEXT, title TEXT, html TEXT, tool_url TEXT, sort_order INTEGER);
CREATE TABLE announcements (id INTEGER PRIMARY KEY, title TEXT, html TEXT, published TEXT);
