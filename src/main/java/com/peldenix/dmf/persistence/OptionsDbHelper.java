/*
 * Keeps named string options in one SQLite table keyed by name, through a single helper per
 * process built from the application context.
 */
package com.peldenix.dmf.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Named options kept in one SQLite table, one helper per process.
 */
public final class OptionsDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "options.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "options";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_VALUE = "value";

    /**
     * getInstance is synchronized, so threads racing on first use still share one helper.
     */
    private static OptionsDbHelper instance;

    private OptionsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized OptionsDbHelper getInstance(Context context) {
        if(instance == null) {
            // The application context keeps the helper from holding an Activity for the life of
            // the process.
            instance = new OptionsDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Making name the primary key allows one row per name, which lets update replace a row
        // instead of adding one.
        db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_NAME + " TEXT PRIMARY KEY, "
                + COLUMN_VALUE + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every saved option.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Returns the saved value of name, or null when none was saved.
     */
    public String getValue(String name) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[] { COLUMN_VALUE },
                COLUMN_NAME + " = ?", new String[] { name }, null, null, null);
        try {
            // moveToFirst is false when no row matches; a row saved with a null value also reads
            // as null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            // The finally block closes the cursor on both paths.
            cursor.close();
        }
    }

    /**
     * Saves value under name, replacing an earlier value.
     */
    public void update(String name, String value) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, name);
        values.put(COLUMN_VALUE, value);
        getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }
}
