/*
 * Keeps a SQLite table of named map favourites (coordinates and zoom) and offers general helpers
 * for running SQL and reading cursors. The constructor creates the table and a unique index on
 * name on every construction, and onCreate does nothing. onUpgrade only adds the zoom column to
 * databases at version 1. Favourite rows are read in the fixed column order _id, name, lat, lon,
 * zoom, and cursorToFavouriteEntity relies on those positions. The unique name index is what makes
 * insertProfile overwrite a favourite that has the same name.
 */
package com.draritia.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draritia.android.entity.FavouriteEntity;

import java.util.ArrayList;

public class Database extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "anrb24.db";
    private static final int DATABASE_VERSION = 2;

    public static final String TABLE_FAVOURITES = "Favourites";

    public void ExecuteSQL(String sql) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql);
    }

    public void ExecuteSQL(String sql, Object[] params) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql, params);
    }

    public Cursor getMainCursor(String TableName, String FieldList,
                                String whereClause, String[] whereArgs) {
        SQLiteDatabase db = this.getReadableDatabase();
        // FieldList is split on commas into the column array; an empty whereClause with null args
        // selects every row.
        return db.query(TableName, FieldList.split(","), whereClause, whereArgs,
                null, null, null);
    }

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // With false, PrepareTable never drops the table; true would rebuild it empty on every
        // construction.
        boolean debug = false;

        // getWritableDatabase inside ExecuteSQL opens the file first, so for an existing version 1
        // database onUpgrade adds zoom before this create-if-not-exists runs; a new database gets
        // zoom here directly.
        PrepareTable(TABLE_FAVOURITES,
                "name TEXT, lat NUMBER, lon NUMBER, zoom NUMBER", debug);
        this.ExecuteSQL("CREATE UNIQUE INDEX IF NOT EXISTS "
                + TABLE_FAVOURITES + "_UIX ON " + TABLE_FAVOURITES
                + "(name)");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String upgradeQuery = "ALTER TABLE " + TABLE_FAVOURITES + " ADD COLUMN zoom NUMBER";
        // Only version 1 is migrated, because the ALTER would fail on a table that already has a
        // zoom column.
        if (oldVersion == 1) {
            Logger.debug("MIGRATE", "Migrated from version " + oldVersion);
            db.execSQL(upgradeQuery);
        }
    }

    public String getScalarValue(String query, String[] selectionArgs) {
        String Result = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, selectionArgs);
        // Reads only the first column of the first row and returns null when the query yields no
        // rows.
        if (cursor.moveToFirst()) {
            Result = cursor.getString(0);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return Result;
    }

    public String getScalarValue(String query) {
        return getScalarValue(query, null);
    }

    public Cursor getCursor(String query, String[] selectionArgs) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery(query, selectionArgs);
    }

    public Cursor getRecordById(String tableName, String fieldList, Long Id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // tableName and fieldList are concatenated into the SQL text; only Id is bound as a
        // parameter.
        return db.rawQuery("select " + fieldList + " from " + tableName + " "
                + "Where _id=?", new String[]{Long.toString(Id)});
    }

    private void PrepareTable(String tblName, String ColumnNames,
                              boolean b_rebuild) {
        if (b_rebuild) {
            this.ExecuteSQL("DROP TABLE IF EXISTS " + tblName);
        }
        ExecuteSQL("Create table if not exists " + tblName
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + ColumnNames
                + ")");
    }

    private FavouriteEntity cursorToFavouriteEntity(Cursor cursor) {
        FavouriteEntity favouriteEntity = new FavouriteEntity();
        // The positions 0 to 4 must match the select order _id, name, lat, lon, zoom used by both
        // callers.
        favouriteEntity.setId(cursor.getInt(0));
        favouriteEntity.setName(cursor.getString(1));
        favouriteEntity.setPoint(cursor.getDouble(2), cursor.getDouble(3));
        favouriteEntity.setZoom(cursor.getFloat(4));
        favouriteEntity.setCanDelete(true);
        return favouriteEntity;
    }

    public ArrayList<FavouriteEntity> loadFavourites() {
        String fields = "_id, name, lat, lon, zoom";
        Cursor crsFavourites = this
                .getMainCursor(Database.TABLE_FAVOURITES, fields,
                        "", null);
        ArrayList<FavouriteEntity> arrayProfiles = new ArrayList<FavouriteEntity>();

        if (crsFavourites != null) {
            crsFavourites.moveToFirst();

            // Iterates by row count rather than by moveToNext's result; an empty table gives a
            // count of 0 and an empty list.
            for (int i = 0; i < crsFavourites.getCount(); i++) {
                FavouriteEntity profileEntity = cursorToFavouriteEntity(crsFavourites);
                arrayProfiles.add(profileEntity);
                crsFavourites.moveToNext();
            }
            crsFavourites.close();
            return arrayProfiles;
        } else {
            return arrayProfiles;
        }

    }

    public void deleteProfile(Integer id) {
        this.ExecuteSQL("delete from " + Database.TABLE_FAVOURITES
                + " where _id = ?", new Object[]{id});
    }

    public void insertProfile(String name, Double lat, Double lon, Float zoom) {
        // Because of the unique index on name, insert or replace removes any row with the same
        // name and inserts a new one, so that favourite gets a new _id.
        this.ExecuteSQL("insert or replace into " + Database.TABLE_FAVOURITES
                        + "(name, lat, lon, zoom)" + "values(?, ?, ?, ?)",
                new Object[]{name, lat, lon, zoom});
    }

    public FavouriteEntity getProfileByName(String name) {
        FavouriteEntity favouriteEntity = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select _id, name, lat, lon, zoom from "
                + Database.TABLE_FAVOURITES + " Where name = ?";
        Cursor crs = db.rawQuery(sql, new String[]{name});
        if (crs != null) {
            // Only the first matching row is mapped; the unique name index allows at most one, and
            // null is returned when none matches.
            if (crs.moveToFirst()) {
                favouriteEntity = this.cursorToFavouriteEntity(crs);
            }
            crs.close();
        } else {
            Logger.debug("LOG", "Cursor is null");
        }
        if (favouriteEntity == null) {
            Logger.debug("LOG", "Could not find favouriteEntity name: " + name);
        }
        return favouriteEntity;
    }
}
