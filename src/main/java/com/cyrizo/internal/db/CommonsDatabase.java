/*
 * Holds one SQLiteOpenHelper per process. It is created lazily from the application context and
 * owns one UserDAO and one CtxDataDAO, which both go through it. onCreate builds the user table
 * and the analytics event table at version 1.
 */
package com.cyrizo.internal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The framework's own database: the signed-in users and the analytics events not yet uploaded.
 */
public class CommonsDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "cyrizo_commons.db";
    private static final int DATABASE_VERSION = 1;

    private static volatile CommonsDatabase instance;

    private final UserDAO userDao = new UserDAO(this);
    private final CtxDataDAO ctxDataDAO = new CtxDataDAO(this);

    private CommonsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static CommonsDatabase getDatabase(Context context) {
        // Double-checked locking: the volatile field lets the unlocked check see only a fully
        // built instance, and the second check inside the lock stops two threads from each
        // creating one.
        if (instance == null) {
            synchronized (CommonsDatabase.class) {
                if (instance == null)
                    instance = new CommonsDatabase(context.getApplicationContext());
            }
        }
        return instance;
    }

    public UserDAO userDao() {
        return userDao;
    }

    public CtxDataDAO ctxDataDAO() {
        return ctxDataDAO;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per user id, since id is the primary key.
        db.execSQL("CREATE TABLE " + UserDAO.TABLE + " (id TEXT PRIMARY KEY NOT NULL, deviceID TEXT NOT NULL)");
        // AUTOINCREMENT ids only grow, so ordering by id gives the order in which events were
        // recorded.
        db.execSQL("CREATE TABLE " + CtxDataDAO.TABLE
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, value TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
