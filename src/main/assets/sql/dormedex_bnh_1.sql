-- Bookmarks and learning plans (DB_Bnh, dormedex_bnh.db), full schema as of version 5
-- Table names are the BnhTable names
CREATE TABLE BOOKMARK (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookmark_id TEXT UNIQUE, record_type TEXT, type TEXT, title TEXT, text TEXT, sku TEXT, page_id TEXT, filename TEXT, section TEXT,
 toc_name1 TEXT, toc_name2 TEXT, tractate_volume TEXT, volume_title TEXT, volume_tractate_name TEXT, entity_type TEXT, entity_id TEXT, entity_format TEXT,
 entity_offset_start INTEGER, entity_offset_end INTEGER, sort_index INTEGER, icon TEXT, category TEXT, highlightcolor TEXT,
 selected TEXT, location TEXT, origin TEXT, bookmark_type TEXT, citation TEXT, tractate TEXT, chapter TEXT, subtitle TEXT, section_code TEXT, note TEXT, extra_data TEXT,
 is_active TEXT DEFAULT '1', sync_status TEXT, date_added TEXT, date_modified TEXT, device_id TEXT);
CREATE TABLE CATEGORY (_id INTEGER PRIMARY KEY AUTOINCREMENT, category_id TEXT UNIQUE, title TEXT, is_default TEXT, is_active TEXT DEFAULT '1', sync_status TEXT, date_added TEXT, date_modified TEXT, device_id TEXT);
CREATE TABLE TAG (_id INTEGER PRIMARY KEY AUTOINCREMENT, tag_id TEXT UNIQUE, title TEXT, is_default TEXT, is_active TEXT DEFAULT '1', sync_status TEXT, date_added TEXT, date_modified TEXT, device_id TEXT);
CREATE TABLE HIGHLIGHTCOLOR (_id INTEGER PRIMARY KEY AUTOINCREMENT, highlight_color_id TEXT UNIQUE, title TEXT, color TEXT, style TEXT, is_default TEXT, sort_order INTEGER,
 is_active TEXT DEFAULT '1', sync_status TEXT, date_added TEXT, date_modified TEXT, device_id TEXT);
CREATE TABLE ICON (_id INTEGER PRIMARY KEY AUTOINCREMENT, icon_id TEXT UNIQUE, image_filename TEXT, title TEXT, icon_key TEXT);
CREATE TABLE BOOKMARK_TAGS (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookmark_id TEXT, tag_id TEXT);
CREATE INDEX bookmark_tags_bookmark ON BOOKMARK_TAGS (bookmark_id);
CREATE TABLE LEARNING_PLAN (_id INTEGER PRIMARY KEY AUTOINCREMENT, learning_plan_id TEXT UNIQUE, type TEXT, schedule_type TEXT, pace_type TEXT, cycle_type TEXT, title TEXT, dedication TEXT,
 description TEXT, master_plan_name TEXT, master_plan_link TEXT, is_deleted INTEGER DEFAULT 0, is_archived INTEGER DEFAULT 0, sync_status INTEGER, date_modified TEXT);
CREATE TABLE LEARNING_PLAN_ITEM (_id INTEGER PRIMARY KEY AUTOINCREMENT, learning_plan_item_id TEXT UNIQUE, learning_plan_id TEXT, date TEXT, complete_date TEXT, filename TEXT,
 per_page INTEGER, total_page INTEGER, range_type TEXT, learning_type TEXT, sort_order INTEGER, is_deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0, sync_status INTEGER, date_modified TEXT);
CREATE INDEX learning_plan_item_plan ON LEARNING_PLAN_ITEM (learning_plan_id, date);
