/*
 * Persists an arbitrary set of string columns plus an integer _id. readFields copies every key of
 * a Bundle source, or every column of a cursor's current row, into the values map as strings.
 * writeFields writes each map entry back as a string column and then the _id.
 */
package app.model;

import app.db.BaseModel;
import app.db.BundleModelSource;
import app.db.CursorSource;
import app.db.ModelDbHelper;
import app.db.ModelIdHelper;
import app.db.TypedReader;
import app.db.TypedWriter;

import android.database.Cursor;
import android.os.BaseBundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MapRecord extends BaseModel implements ModelDbHelper.Persistable {
    public Integer id;
    public HashMap values;

    @Override
    public void setRowId(Long rowId) {
        ModelIdHelper.setRowId(this, rowId);
    }

    @Override
    public Integer getId() {
        return this.id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    protected void writeFields(TypedWriter writer) {
        super.writeFields(writer);
        // values must already be set by readFields or the caller; each key and value is cast to
        // String, so a non-String entry throws ClassCastException.
        Iterator it = values.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            writer.writeString((String) pair.getKey(), (String)pair.getValue());
        }

        // If values came from a cursor with an _id column, that key was also written as a string
        // by the loop above.
        writer.putInteger("_id", id);
    }

    @Override
    protected void readFields(TypedReader reader) {
        super.readFields(reader);

        id = reader.readInteger("_id");
        // An existing map is reused, so a second read merges keys and overwrites any already
        // present.
        if (values == null) {
            values = new HashMap();
        }

        // Other reader types fill only id and leave values as they were.
        if  (reader instanceof BundleModelSource) {
            BundleModelSource m = (BundleModelSource)reader;
            BaseBundle bundle = m.getBundle();
            for (String key : bundle.keySet()) {
                // BaseBundle.getString returns null for entries that are not strings, so such keys
                // map to null.
                values.put(key, bundle.getString(key));
            }
        } else if (reader instanceof CursorSource) {
            CursorSource m = (CursorSource)reader;
            Cursor c = m.getCursor();
            String[] columnNames = c.getColumnNames();
            for (int i = 0; i < columnNames.length; i++) {
                // Reads the cursor's current row, so it must already be positioned; every column,
                // _id included, is copied as text.
                values.put(columnNames[i], c.getString(i));
            }
        }
    }

}
