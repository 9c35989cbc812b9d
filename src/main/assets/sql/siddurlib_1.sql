-- Siddur library (DB_DramebexLib, siddurlib.db), full schema as of version 3
CREATE TABLE rb_location (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, city TEXT, state TEXT, zip TEXT, country TEXT, elevation REAL, timeZone TEXT, latitude REAL, longitude REAL,
 inIsrael INTEGER DEFAULT 0, candleLightingOffset INTEGER, isAuto INTEGER DEFAULT 0, canEdit INTEGER DEFAULT 1, sort_order INTEGER, GUID TEXT, dateModified TEXT, isDeleted INTEGER DEFAULT 0, syncStatus INTEGER DEFAULT 0);
CREATE TABLE misheberach (_id INTEGER PRIMARY KEY AUTOINCREMENT, firstName TEXT, motherName TEXT, gender TEXT, isPublic INTEGER DEFAULT 0, GUID TEXT, dateModified TEXT, dateLastSynced TEXT,
 isDeleted INTEGER DEFAULT 0, syncStatus INTEGER DEFAULT 0);
CREATE TABLE luach (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type TEXT, date_english TEXT, hebmonth INTEGER, hebday INTEGER, hebyear INTEGER, GUID TEXT, dateModified TEXT, dateLastSynced TEXT,
 isDeleted INTEGER DEFAULT 0, syncStatus INTEGER DEFAULT 0);
