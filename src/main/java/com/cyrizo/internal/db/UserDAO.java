package com.cyrizo.internal.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrizo.commons.library.models.User;

/**
 * The signed-in users; the one inserted last is the active user.
 */
public class UserDAO {

    static final String TABLE = "user";

    private final CommonsDatabase database;

    UserDAO(CommonsDatabase database) {
        this.database = database;
    }

    /**
     * @return the active user, or null when no user has signed in
     */
    public User getActiveUser() {
        try (Cursor cursor = database.getReadableDatabase()
                .query(TABLE, new String[]{"id", "deviceID"}, null, null, null, null, "rowid DESC", "1")) {
            return cursor.moveToFirst() ? new User(cursor.getString(0), cursor.getString(1)) : null;
        }
    }

    /**
     * Stores the user, replacing one with the same id, and makes it the active user.
     */
    public void insert(User user) {
        ContentValues values = new ContentValues();
        values.put("id", user.getId());
        values.put("deviceID", user.getDeviceID());
        database.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
