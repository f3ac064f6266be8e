/*
 * Keeps entity states on disk. updateTables writes a whole list in one transaction, updateEntity
 * upserts one row keyed by entity id, and the readers decode the stored JSON back through Gson.
 * The domain column is filled from the entity id so that rows can be filtered, as getAutomations
 * does. The static getEntityById reads through the last instance made by getInstance, so it
 * returns null until getInstance has run once.
 */
package com.client.smarthomeassistant.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Local store of the entity states in the app's SQLite database: one row per entity, holding its
 * domain and its state as JSON.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "entities.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "entities";

    private static DatabaseManager sInstance;
    private final Context mContext;
    private final Gson mGson = new Gson();

    private DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * One instance for the application.
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Storing the application context rather than the caller's keeps the static field from
        // holding an activity.
        if (sInstance == null || sInstance.mContext != app)
            sInstance = new DatabaseManager(app);
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // entity_id is the primary key, which lets CONFLICT_REPLACE in updateEntity overwrite a
        // row instead of adding a duplicate.
        db.execSQL("CREATE TABLE " + TABLE + " (entity_id TEXT PRIMARY KEY, domain TEXT, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every stored state; rows come back only with the next write.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void clear() {
        getWritableDatabase().delete(TABLE, null, null);
    }

    public void updateTables(List<Entity> entities) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction makes the batch all-or-nothing: if any row throws, endTransaction runs
        // without success and everything rolls back. updateEntity's own getWritableDatabase
        // returns the same open database, so its inserts join this transaction.
        db.beginTransaction();
        try {
            for (Entity entity : entities)
                updateEntity(entity.entityId, entity);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void updateEntity(String entityId, Entity entity) {
        ContentValues values = new ContentValues();
        values.put("entity_id", entityId);
        // The domain comes from entity.entityId, not from the entityId argument, and
        // getFriendlyDomainName throws when that id is null.
        values.put("domain", entity.getFriendlyDomainName());
        values.put("json", mGson.toJson(entity));
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<Entity> getAutomations() {
        List<Entity> automations = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"json"}, "domain = ?",
                new String[]{"automation"}, null, null, "entity_id")) {
            while (c.moveToNext())
                automations.add(mGson.fromJson(c.getString(0), Entity.class));
        }
        return automations;
    }

    /**
     * The stored state of an entity, or null when absent or before any instance exists.
     */
    public static Entity getEntityById(String entityId) {
        DatabaseManager db = sInstance;
        if (db == null || entityId == null)
            return null;
        try (Cursor c = db.getReadableDatabase().query(TABLE, new String[]{"json"}, "entity_id = ?",
                new String[]{entityId}, null, null, null)) {
            return c.moveToFirst() ? db.mGson.fromJson(c.getString(0), Entity.class) : null;
        }
    }
}
