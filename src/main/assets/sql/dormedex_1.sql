-- Library database (DB_Main, dormedex.db), full schema as of version 16
-- Statements end with a semicolon at the end of a line, and never hold a comment marker
CREATE TABLE books (_id INTEGER PRIMARY KEY AUTOINCREMENT, sku TEXT UNIQUE, type TEXT, title TEXT, image TEXT, last_page TEXT, sort_order INTEGER, is_subscription INTEGER DEFAULT 0, sample TEXT, purchase_date TEXT);
CREATE TABLE volumes (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT UNIQUE, title TEXT, title_heb TEXT, subtitle TEXT, subtitle_heb TEXT, graphic TEXT, status TEXT, volume_type TEXT, volume_language TEXT,
 tractate_name TEXT, tractate_name_heb TEXT, tractate_volume TEXT, tractate_volume_heb TEXT, talmud_type TEXT, talmud_volume TEXT, series_tractate TEXT,
 chumash_version TEXT, chumash_version_initials TEXT, chumash_version_name TEXT, chumash_commentary TEXT, chumash_equivalence TEXT, commentary_equivalence TEXT,
 dramebex_type TEXT, dramebex_version_name TEXT, dramebex_version_name_heb TEXT, cat1 TEXT, cat2 TEXT, date_modified TEXT, date_printed TEXT, pdfexport TEXT,
 show_color_coding TEXT, show_footnote_links TEXT, show_vilna_links TEXT, tractate_sponsor TEXT, tractate_sponsor_long TEXT, tractate_sponsor_long_heb TEXT,
 web_description_heb TEXT, web_title_heb TEXT, cover_date_modified TEXT, cover_epub_date_modified TEXT, cover_landscape_date_modified TEXT, cover_portrait_date_modified TEXT);
CREATE TABLE pages (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT UNIQUE, sku TEXT, volume_id TEXT, seq INTEGER, filename TEXT, fragment TEXT, page_type TEXT,
 toc_name1 TEXT, toc_name2 TEXT, toc_name1_orig TEXT, toc_name2_orig TEXT, series TEXT, orig_series TEXT, parsha TEXT, orig_parsha TEXT, chapter_parsha TEXT,
 start_verse TEXT, total_verses TEXT, start_page TEXT, end_page TEXT, dependency TEXT DEFAULT '', file_id TEXT, ispurchase TEXT, isrental TEXT, issample TEXT,
 is_location_based TEXT, date_added TEXT, date_modified TEXT, file_date_modified TEXT, search_date_modified TEXT);
CREATE INDEX pages_sku ON pages (sku, seq);
CREATE INDEX pages_filename ON pages (filename);
CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT UNIQUE, filename TEXT, path TEXT, filetype TEXT, date_added TEXT, date_modified TEXT, date_checked TEXT, key TEXT);
CREATE INDEX files_filename ON files (filename);
CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, page_id TEXT, date_added TEXT, current_verse TEXT, eng_text TEXT, heb_text TEXT, pgnmbr TEXT, nbrEng TEXT, nbrHeb TEXT,
 json_extras TEXT, translation_current_phrase_id TEXT, translation_selected_phrase_id TEXT, vilna_selected_phrase_id TEXT);
CREATE TABLE cat (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT UNIQUE, seq INTEGER, pid TEXT, web_description TEXT, web_description_heb TEXT, small_icon TEXT, large_icon TEXT,
 banner TEXT, description TEXT, h1 TEXT, image_text TEXT, is_web TEXT, meta_description TEXT, meta_keywords TEXT, page_title TEXT, subtitle TEXT, template TEXT, top_text TEXT);
CREATE TABLE volume_cat (_id INTEGER PRIMARY KEY AUTOINCREMENT, sku TEXT, cat TEXT);
CREATE TABLE available_prefixes (_id INTEGER PRIMARY KEY AUTOINCREMENT, prefix TEXT UNIQUE, date_added TEXT);
CREATE TABLE rentals (_id INTEGER PRIMARY KEY AUTOINCREMENT, sku TEXT, expires TEXT);
CREATE TABLE active_subscriptions (_id INTEGER PRIMARY KEY AUTOINCREMENT, identifier TEXT);
CREATE TABLE user_information (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT UNIQUE, value TEXT);
CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, page_id TEXT, title TEXT, date_added TEXT);
CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, page_id TEXT, text TEXT, date_added TEXT);
CREATE TABLE shiurim (_id INTEGER PRIMARY KEY AUTOINCREMENT, page_id TEXT, title TEXT, url TEXT, date_added TEXT);
CREATE VIRTUAL TABLE search_phrases USING fts4(_id, page_id, phrase_id, phrase_text, sku, type, section, contenttype);
