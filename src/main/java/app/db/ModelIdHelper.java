/*
 * Narrows a provider row id into the int id a Persistable stores; null stays null.
 */
package app.db;

public abstract class ModelIdHelper {
    public static void setRowId(ModelDbHelper.Persistable persistable, Long rowid) {
        persistable.setId(rowid == null ? null : rowid.intValue());
    }
}
