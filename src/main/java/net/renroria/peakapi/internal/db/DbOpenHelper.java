/*
 * Keeps a local SQLite queue of event tasks and a small name/value properties table behind one
 * shared helper. createTask adds tasks in CREATED status, and getTasks claims a batch by switching
 * it to INPROGRESS. A claimed task is then either deleted by removeTask or marked FAILED with a
 * higher retry count by logSendError, which makes it eligible for getTasks again. removeOldTasks
 * caps the events table at 500 rows, using a cached row count that is cleared whenever event rows
 * are added or deleted. Each data method is synchronized and closes the database it opens in a
 * finally block.
 */
package net.renroria.peakapi.internal.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.renroria.peakapi.internal.PeakLog;
import net.renroria.peakapi.internal.exceptions.PeakApiException;
import net.renroria.peakapi.internal.tracker.UrlBuilder;

public class DbOpenHelper extends SQLiteOpenHelper {

    private static final String TAG = "Peak-DbOpenHelper";
    private static final String DATABASE_NAME = "peakapidb";
    private static final String TABLE_EVENTS = "events";
    private static final String TABLE_PROPERTIES = "properties";
    private static final String KEY_ID = "id";
    private static final String KEY_VALUE = "value";
    private static final String KEY_NAME = "name";
    private static final String KEY_TYPE = "type";
    private static final String KEY_RETRY_COUNT = "retry";
    private static final String KEY_STATUS = "status";
    private static final int DATABASE_VERSION = 1;
    /**
     * The single helper shared by all callers, created on the first getInstance call.
     */
    private static DbOpenHelper instance;

    // Keeps only the newest 500 events
    private static final String FIND_OLD_TASKS_QUERY =
            KEY_ID + " NOT IN (SELECT " + KEY_ID + " FROM " + TABLE_EVENTS + " " +
                    " ORDER BY " + KEY_ID + " DESC LIMIT " + 500 +
                    ")";

    // Cache for a check
    private Integer itemsInTable = null;

    private DbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The context from the first call is the one the helper keeps, and contexts passed later are
     * ignored. The method is synchronized so two racing first calls cannot build two helpers.
     */
    public static synchronized DbOpenHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DbOpenHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs only when the database does not exist yet. Status is stored as the int form of
        // EventStatus, and retry counts failed sends.
        String CREATE_EVENTS_TABLE = "CREATE TABLE " + TABLE_EVENTS + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_TYPE + " TEXT,"
                + KEY_VALUE + " TEXT," + KEY_RETRY_COUNT + " INTEGER,"
                + KEY_STATUS + " INTEGER" + ")";

        sqLiteDatabase.execSQL(CREATE_EVENTS_TABLE);

        String CREATE_PROPERTIES_TABLE = "CREATE TABLE " + TABLE_PROPERTIES + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT,"
                + KEY_VALUE + " TEXT" + ")";

        sqLiteDatabase.execSQL(CREATE_PROPERTIES_TABLE);

        PeakLog.d(TAG, "Tables for PeakApi created.");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }


    private SQLiteDatabase doOpen() {
        return this.getWritableDatabase();
    }

    /**
     * Either argument may be null. Close failures are logged rather than thrown, so a failure in a
     * finally block cannot hide the method's own result or exception.
     */
    private void doClose(Cursor c, SQLiteDatabase db) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                PeakLog.e(TAG, "Can not close cursor", e);
            }
        }
        if (db != null) {
            try {
                db.close();
            } catch (Exception e) {
                PeakLog.e(TAG, "Can not close db", e);
            }
        }
    }


    /**
     * Removes task from Q
     *
     * @param id of task
     */
    public synchronized void removeTask(long id) {
        // Clearing the cached count makes the next removeOldTasks or getTasks call recount instead
        // of trusting a number that is now stale.
        itemsInTable = null;
        SQLiteDatabase db = null;
        try {
            PeakLog.d(TAG, "Removing task %d", id);
            db = doOpen();
            // An id with no row simply deletes zero rows.
            int rowsDeleted = db.delete(TABLE_EVENTS, KEY_ID + " = ?", new String[]{String.valueOf(id)});
            PeakLog.d(TAG, "Removed items: %d", rowsDeleted);
        } catch (Exception e) {
            PeakLog.e(TAG, "Can not remove task.", e);
        } finally {
            doClose(null, db);
        }
    }

    public synchronized void logSendError(long id, String errMsg) {
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            PeakLog.d(TAG, "Increasing retry for task %d", id);
            db = doOpen();
            c = db.query(TABLE_EVENTS, new String[]{KEY_RETRY_COUNT, KEY_VALUE}, KEY_ID + "  = ?",
                    new String[]{String.valueOf(id)}, null, null, null, null);
            // If the id has no row, moveToFirst finds nothing and reading the columns below fails.
            // That ends in the catch, and the table is left unchanged.
            if (c == null) {
                return;
            }
            c.moveToFirst();
            // The retry count is read as text and parsed. createTask always stores 0, so rows made
            // there never hold null here.
            int retry = Integer.parseInt(c.getString(0));
            // The failure reason is merged into the stored value, so each failed send adds to what
            // is saved for the task.
            String theValue = UrlBuilder.addFailureReasonToUrl(c.getString(1), errMsg);
            // More than four retries is only logged. The row stays, and its FAILED status keeps it
            // eligible for getTasks.
            if (retry > 4) {
                PeakLog.d(TAG, "Task %d WAS NOT deleted although it exceeded max retry count with %d retries.", id, retry);
            }

            ContentValues values = new ContentValues();
            values.put(KEY_STATUS, EventStatus.FAILED.asInt());
            values.put(KEY_VALUE, theValue);
            // For example, a task stored with retry 2 is saved with retry 3 and status FAILED.
            retry++;
            values.put(KEY_RETRY_COUNT, retry);
            //then update
            db.update(TABLE_EVENTS, values, KEY_ID + " = " + id, null);

            PeakLog.d(TAG, "Task %d retry count increased to %d", id, retry);
        } catch (Exception e) {
            PeakLog.e(TAG, String.format("Can not increase retry of task %d. Have to ignore.", id), e);
        } finally {
            doClose(c, db);
        }
    }



    /**
     * Creates new task
     *
     * @param type to be saved
     * @param value to be saved
     * @return id of creation
     * @throws PeakApiException
     */
    public synchronized long createTask(String type, String value) throws PeakApiException {
        // A new row changes the count, so the cache is cleared here.
        itemsInTable = null;
        SQLiteDatabase db = null;
        try {
            PeakLog.d(TAG, "Creating task: %s", value);
            db = doOpen();
            ContentValues contentValues = new ContentValues();
            contentValues.put(KEY_TYPE, type);
            contentValues.put(KEY_VALUE, value);
            contentValues.put(KEY_STATUS, EventStatus.CREATED.asInt());
            contentValues.put(KEY_RETRY_COUNT, 0); //sqlite return null by default, but i wanna get 0
            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails without
            // throwing.
            long id = db.insert(TABLE_EVENTS, null, contentValues);
            return id;
        } catch (Exception e) {
            // Other failures are wrapped in PeakApiException, so the caller has to handle them.
            throw new PeakApiException("Can not insertProperty task", e);
        } finally {
            doClose(null, db);
        }
    }

    /**
     *
     * Gets X amount of tasks from top
     * and mark them to INPROGRESS status
     * @param size to be load
     * @return list of tasks, or null if the table is known to be empty
     */
    public synchronized List<Task> getTasks(int size) {
        // If we saw 0 before and it was not reset, return null
        if (itemsInTable != null && itemsInTable == 0) {
            // This null means a cached count of zero. A query that finds no eligible rows returns
            // an empty list instead, so callers must handle both.
            return null;
        }

        SQLiteDatabase db = null;
        List<Task> list = new LinkedList<Task>();
        Cursor cursor = null;

        try {
            PeakLog.d(TAG, "Fetching max %d items from db (status in CREATED and FAILED only).", size);
            db = doOpen();
            // The query has no ORDER BY, so when more than size rows are eligible, SQLite decides
            // which ones come back. The limit is size.
            cursor = db.query(
                    TABLE_EVENTS, //name of table
                    new String[]{KEY_ID, KEY_TYPE, KEY_VALUE, KEY_STATUS, KEY_RETRY_COUNT}, //column names to select
                    KEY_STATUS + " IN (?, ?)", //where
                    new String[]{String.valueOf(EventStatus.CREATED.asInt()),String.valueOf(EventStatus.FAILED.asInt())}, //params
                    null, //group by
                    null, //having
                    null, //order by
                    String.valueOf(size) //limit
            );

            // We will select, and mark them as inprogress
            List<Long> ids = new ArrayList<Long>();
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String type = cursor.getString(1);
                String val = cursor.getString(2);
                EventStatus status = EventStatus.fromInt(cursor.getInt(3));
                int retry = cursor.getInt(4);
                list.add(new Task(id,type, val, status, retry));
                ids.add(id);
            }

            // If there available items, we will mark them as INPROGRESS
            // in order not to select again
            if (!ids.isEmpty()) {
                // close cursor first
                doClose(cursor, null);cursor = null;
                // Marking the fetched rows INPROGRESS keeps the next getTasks call from returning
                // them again. They stay out until logSendError marks them FAILED, updateEvents
                // moves them, or removeTask deletes them.
                PeakLog.d(TAG, "Fetched %d tasks, updating status to INPROGRESS.", ids.size());
                // Must execute an update for each item
                for (Long id : ids) {
                    // The id is a long read from the table, so it is inlined without quoting. Each
                    // id gets its own UPDATE.
                    String query = "UPDATE " + TABLE_EVENTS +
                            " SET " + KEY_STATUS + "=" + EventStatus.INPROGRESS.asInt() +
                            " WHERE " + KEY_ID + "=" + id;
                    db.execSQL(query);
                }
            }
        } catch (Exception e) {
            // On failure, the list still holds whatever tasks were read before the error.
            PeakLog.e(TAG, "Can not retrieve tasks", e);
        } finally {
            doClose(cursor, db);
        }

        return list;
    }

    /**
     * Clears old tasks in DB if overflows
     */
    public synchronized void removeOldTasks() {

        PeakLog.d(TAG, "Removing old tasks..");
        // Skip this check if we already know how many items we have
        // We check the table only if gets to/over 500 (max capacity)
        if (itemsInTable != null && itemsInTable < 500) {
            return;
        }

        SQLiteDatabase db = null;
        try {
            db = doOpen();
            // Returns the cached count if there is one, otherwise queries the table and caches the
            // result.
            int tableSize = getItemsInEventsTable(db);
            PeakLog.d(TAG, "Items in db: %d", tableSize);
            //if max ok than return
            if (tableSize <= 500) {
                return;
            }


            //remove old ones

            //clear cache to be sure
            itemsInTable = null;

            //delete and log

            int rowsDeleted = db.delete(TABLE_EVENTS,
                    FIND_OLD_TASKS_QUERY,
                    null);
            // The delete removes every row outside the 500 highest ids, whatever its status. For
            // example, with ids 1 to 520, ids 1 to 20 are removed.
            PeakLog.d(TAG, "Items removed due to max: %d", rowsDeleted);
        } catch (Exception e) {
            PeakLog.e(TAG, "Can not remove old tasks!", e);
        } finally {
            doClose(null, db);
        }
    }

    /**
     * Returns the cached size or counts the rows of the events table
     *
     * @return size of table
     */
    private int getItemsInEventsTable(SQLiteDatabase db) {
        // The cache is filled only here. Once set, it is reused until createTask, removeTask or
        // removeOldTasks clears it.
        if (itemsInTable != null) {
            return itemsInTable;
        } else {
            Cursor mCount = null;
            int result = 0;
            try {
                String countQuery = "select count(*) from " + TABLE_EVENTS;
                // Counts all event rows, in any status.
                mCount = db.rawQuery(countQuery, null);
                mCount.moveToFirst();
                result = mCount.getInt(0);
            } finally {
                if (mCount != null) {
                    mCount.close();
                }
            }

            itemsInTable = result;
        }
        return itemsInTable;
    }



    /**
     * Removes value from properties
     *
     * @param name of item
     * @throws PeakApiException
     */
    public synchronized void removePropertyByName(String name) throws PeakApiException {
        SQLiteDatabase db = null;
        try {
            db = doOpen();
            // A name with no row deletes nothing and raises no error.
            db.delete(TABLE_PROPERTIES, KEY_NAME + " = ?", new String[]{name});
        } catch (Exception e) {
            throw new PeakApiException("Can not store!", e);
        } finally {
            doClose(null, db);
        }
    }

    /**
     * Writes properties
     * @param key
     * @param value
     * @throws PeakApiException
     */
    public synchronized void insertOrUpdateProperty(String key, String value) throws PeakApiException {
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = doOpen();
            c = db.query(TABLE_PROPERTIES, new String[]{KEY_VALUE}, KEY_NAME + "  = ?",
                    new String[]{String.valueOf(key)}, null, null, null, null);
            // An existing name is updated, and an unknown name is inserted. As long as rows are
            // written only through this method, each name keeps a single row.
            if (c != null && c.moveToNext()) {
                updateProperty(db, key, value);
            } else {
                insertProperty(db, key, value);
            }
            // Key and value are written to the log while debug logging is on.
            PeakLog.d(TAG, "Write-> Key:%s Value:%s", key, value);

        } catch (Exception e) {
            throw new PeakApiException("Can not store!", e);
        } finally {
            doClose(c, db);
        }
    }

    /**
     * Helper function
     * @param db
     * @param key
     * @param value
     * @return row id of the inserted property
     */
    private synchronized long insertProperty(SQLiteDatabase db, String key, String value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_NAME, key);
        contentValues.put(KEY_VALUE, value);
        long id = db.insert(TABLE_PROPERTIES, null, contentValues);
        return id;
    }

    /**
     * Helper function
     * @param db
     * @param key
     * @param value
     */
    private synchronized void updateProperty(SQLiteDatabase db, String key, String value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_VALUE, value);
        int rowsUpdate = db.update(TABLE_PROPERTIES, contentValues, KEY_NAME + " = ?", new String[]{key});
        PeakLog.d(TAG, "Rows updated: %d", rowsUpdate);
    }


    /**
     * Returns null when the key is missing, the value is not an int, or any error occurs. For
     * example, a stored "42" gives 42 and a stored "4x" gives null.
     */
    public synchronized Integer getValueForKeyAsInt(String key) {
        SQLiteDatabase db = null;
        Integer val = null;
        try {
            db = doOpen();
            String s = getValueForKey(db, key);
            if (s != null) {
                val = Integer.parseInt(s);
            }
        } catch (Exception e) {
            return val;
        } finally {
            doClose(null, db);
        }
        return val;
    }


    /**
     * Same as the int variant but parses a long, so values beyond the int range still work.
     */
    public synchronized Long getValueForKeyAsLong(String key) {
        SQLiteDatabase db = null;
        Long val = null;
        try {
            db = doOpen();
            String s = getValueForKey(db, key);
            if (s != null) {
                val = Long.parseLong(s);
            }
        } catch (Exception e) {
            return val;
        } finally {
            doClose(null, db);
        }
        return val;
    }

    /**
     * Returns null both for a missing key and for a failure opening or reading the database.
     */
    public synchronized String getValueForKey(String key) {
        SQLiteDatabase db = null;
        String val = null;
        try {
            db = doOpen();
            val = getValueForKey(db, key);
            PeakLog.d(TAG, "Read-> Key:%s Value:%s", key, val);

        } catch (Exception e) {
            return null;
        } finally {
            doClose(null, db);
        }
        return val;
    }

    /**
     * Gets value of key
     *
     * @param db
     * @param key
     * @return String value
     */
    private String getValueForKey(SQLiteDatabase db, String key) {
        Cursor c = null;
        try {
            c = db.query(TABLE_PROPERTIES, new String[]{KEY_VALUE}, KEY_NAME + "  = ?",
                    new String[]{String.valueOf(key)}, null, null, null, null);
            // Only the first matching row is read.
            if (c != null && c.moveToNext()) {
                return c.getString(0);
            }
        } finally {
            // Closes only the cursor, because the database belongs to the calling method, which
            // closes it.
            doClose(c, null);
        }
        return null;
    }

    /**
     * Updates events from old state to other
     * @param oldStatus
     * @param newStatus
     */
    public synchronized void updateEvents(int oldStatus, int newStatus) {
        SQLiteDatabase db = null;
        try {
            PeakLog.d(TAG, "Updating old events: %s -> %s", EventStatus.fromInt(oldStatus), EventStatus.fromInt(newStatus));
            db = doOpen();
            ContentValues contentValues = new ContentValues();
            contentValues.put(KEY_STATUS, newStatus);
            // Every row whose status equals oldStatus gets newStatus in one statement. The cached
            // count is not touched because no rows are added or removed.
            int rowsUpdated = db.update(TABLE_EVENTS, contentValues, KEY_STATUS + "=?", new String[] {Integer.toString(oldStatus)});
            PeakLog.d(TAG, "%d rows updated from %s -> to %s", rowsUpdated, EventStatus.fromInt(oldStatus),  EventStatus.fromInt(newStatus));
        } catch (Exception e) {
            PeakLog.e(TAG, "Can not UPDATE old tasks.", e);
        } finally {
            doClose(null, db);
        }

    }

}
