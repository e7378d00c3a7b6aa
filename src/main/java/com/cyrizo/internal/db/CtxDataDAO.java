/*
 * Stores analytics events in the ctxdata table through the shared CommonsDatabase. insert lets the
 * database assign each id. getAll returns the rows in id order, and deleteMany removes exactly the
 * rows a caller read before.
 */
package com.cyrizo.internal.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrizo.commons.library.models.CtxData;

import java.util.ArrayList;
import java.util.List;

/**
 * The analytics events recorded and not yet uploaded.
 */
public class CtxDataDAO {

    static final String TABLE = "ctxdata";

    private final CommonsDatabase database;

    CtxDataDAO(CommonsDatabase database) {
        this.database = database;
    }

    public void insert(CtxData data) {
        // No id is put, so the CtxData's default id of 0 is ignored and AUTOINCREMENT assigns the
        // next one.
        ContentValues values = new ContentValues();
        values.put("timestamp", data.getTimestamp());
        values.put("value", data.getValue());
        database.getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * @return every event, in the order they were recorded
     */
    public List<CtxData> getAll() {
        List<CtxData> all = new ArrayList<>();
        // The column indexes read below follow this projection: 0 is id, 1 timestamp, 2 value.
        // try-with-resources closes the cursor even if a read throws.
        try (Cursor cursor = database.getReadableDatabase()
                .query(TABLE, new String[]{"id", "timestamp", "value"}, null, null, null, null, "id")) {
            while (cursor.moveToNext())
                all.add(new CtxData(cursor.getLong(0), cursor.getLong(1), cursor.getString(2)));
        }
        return all;
    }

    /**
     * Also removes events recorded after the caller's last read.
     */
    public void deleteAll() {
        database.getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * Deletes by id inside one transaction, so either every listed row goes or none does. Events
     * inserted after the list was read are kept, and an empty list commits nothing.
     */
    public void deleteMany(List<CtxData> data) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            for (CtxData row : data)
                db.delete(TABLE, "id = ?", new String[]{String.valueOf(row.getId())});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
