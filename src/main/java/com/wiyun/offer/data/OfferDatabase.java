/*
 * Stores offers, a list of pending offer ids and a per-day counter in a SQLite file on external
 * storage. Every public method gets its own connection from openDatabase and closes it in a
 * finally block, so no connection is held between calls. Each method swallows exceptions and falls
 * back to false, 0, null or an empty list. Offer rows are keyed by the oid column. saveOffer picks
 * insert or update through hasOffer, and each saved row carries values derived from the current
 * app key, secret key and uid in ConfigStore.
 */
package com.wiyun.offer.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.wiyun.offer.ByteUtils;
import com.wiyun.offer.ConfigStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class OfferDatabase {
    /**
     * The path is set only when external storage is reported available; otherwise the value from
     * an earlier call is kept. It stays null until storage has been seen at least once.
     */
    private static File dbFile;

    /**
     * Returns an open database, or null when no path is known, the folder can't be made, or
     * opening or setup throws. When a failure comes after opening, the handle is closed before
     * null is returned. The method is synchronized on the class, so concurrent callers don't race
     * on dbFile or on first-time setup.
     */
    static synchronized SQLiteDatabase openDatabase() {
        SQLiteDatabase db = null;
        try {
            if (ByteUtils.isExternalStorageAvailable()) {
                dbFile = new File(Environment.getExternalStorageDirectory().getPath(),".wiyun/wioffer/wioffer.db");
            }
            if (dbFile == null) {
                return null;
            }

            // The .wiyun/wioffer folders are created before opening, and a failed mkdirs ends in
            // null rather than an open attempt.
            if ((!dbFile.getParentFile().exists()) && (!dbFile.getParentFile().mkdirs())) {
                return null;
            }

            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            if (db == null) {
                return null;
            }
            db.setLockingEnabled(true);
            // a new file, or one whose tables were never made, is at version 0 and is set up anew
            if (db.getVersion() > 0) {
                int oldVersion = db.getVersion();
                int newVersion = 1;
                for (int i = oldVersion; i < newVersion; i++) {
                    switch (i) {
                        case 1:
                            migrateToVersion1();
                            break;
                    }
                }

                if (oldVersion < newVersion) {
                    db.setVersion(newVersion);
                }
            } else {
                // The version and all three tables are set in one transaction. If any createTable
                // throws, endTransaction rolls back without setTransactionSuccessful, so the
                // version stays 0 and the next open tries setup again.
                db.beginTransaction();
                try {
                    db.setVersion(1);
                    DatabaseSchema.OfferTable.createTable(db);
                    DatabaseSchema.RecordTable.createTable(db);
                    DatabaseSchema.DownloadTable.createTable(db);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            return db;
        } catch (Exception ex) {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception closeEx) {
                }
            }
        }
        return null;
    }

    private static void migrateToVersion1() {
    }

    /**
     * Upserts by uuid: an existing row gets putUpdateValues and a new one gets putValues. In both
     * cases ak, sk and uid are overwritten with values from the current ConfigStore, so a later
     * findOfferByIdAndAk matches the app key in force at save time.
     */
    public static void saveOffer(Offer offer) {
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            try {
                ContentValues values = new ContentValues();
                // hasOffer opens and closes its own connection while this one is still open.
                if (hasOffer(offer.getUuid())) {
                    StringBuilder buf = new StringBuilder();
                    buf.append("oid").append("=?");

                    offer.putUpdateValues(values);
                    values.put("ak", ByteUtils.encode(ByteUtils.deriveKey(null,
                            ConfigStore.getAppKey(),"offer")));
                    values.put("sk", ByteUtils.encode(ByteUtils.deriveKey(null,
                            ConfigStore.getSecretKey(),"offer")));
                    values.put("uid", ConfigStore.getUid());
                    db.update("offer",
                            values, buf.toString(), new String[]{offer.getUuid()});
                } else {
                    offer.putValues(values);
                    values.put("ak", ByteUtils.encode(ByteUtils.deriveKey(null,
                            ConfigStore.getAppKey(),"offer")));
                    values.put("sk", ByteUtils.encode(ByteUtils.deriveKey(null,
                            ConfigStore.getSecretKey(),"offer")));
                    values.put("uid", ConfigStore.getUid());
                    db.insert("offer", null, values);
                }
            } catch (Exception e) {
            } finally {
                try {
                    db.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Appends matching rows to the caller's list without clearing it. where is raw SQL with no
     * bind arguments, and null selects every row. Rows for which Offer.fromCursor returns null are
     * skipped, and an exception midway leaves the rows already added in the list.
     */
    public static void queryOffers(List<Offer> offers, String where) {
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            Cursor cursor = null;
            try {
                cursor = db.query("offer",
                        DatabaseSchema.OfferTable.columns,
                        where, null, null, null, null);
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        Offer offer = Offer.fromCursor(cursor);
                        if (offer != null) {
                            offers.add(offer);
                        }
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
                try {
                    db.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * True only when a row with this oid has status 5. The 5 is appended into the SQL text, while
     * the id is bound as an argument.
     */
    public static boolean hasCompletedOffer(String id) {
        boolean result = false;
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            StringBuilder buf = new StringBuilder();
            buf.append("oid").append("=? AND ")
            .append("status").append("=").append(5);
            Cursor cursor = null;
            try {
                cursor = db.query("offer",
                        DatabaseSchema.OfferTable.columns,
                        buf.toString(), new String[]{id}, null, null, null);
                result = cursor.getCount() > 0;
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
                try {
                    db.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Sets status and raises the pending flag for the offer with this oid, returning true when at
     * least one row changed. updateOfferStatus does the same but clears the flag.
     */
    public static boolean markOfferPending(String id, int status) {
        boolean result = false;
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            try {
                StringBuilder buf = new StringBuilder();
                buf.append("oid").append("=?");

                ContentValues values = new ContentValues();
                values.put("status", status);
                values.put("pending", true);
                result = db.update("offer",
                        values, buf.toString(), new String[]{id}) > 0;
            } catch (Exception e) {
            } finally {
                try {
                    db.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Reads every oid from the pr table in cursor order. An unavailable database gives an empty
     * list, and a query error gives the ids read so far.
     */
    public static List<String> getPendingIds() {
        List<String> ids = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            Cursor cursor = null;
            try {
                cursor = db.query("pr",
                        new String[]{"oid"}, null, null, null, null, null);
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        ids.add(cursor.getString(0));
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
                try {
                    db.close();
                } catch (Exception e) {
                }
            }
        }
        return ids;
    }

    /**
     * Matches on oid only, unlike findOfferByIdAndAk, so a row saved under another app key still
     * counts. saveOffer relies on this to choose update over insert for the same uuid.
     */
    public static boolean hasOffer(String id) {
        boolean result = false;
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            StringBuilder buf = new StringBuilder();
            buf.append("oid").append("=?");
            Cursor cursor = null;
            try {
                cursor = db.query("offer",
                        DatabaseSchema.OfferTable.columns,
                        buf.toString(), new String[]{id}, null, null, null);
                result = cursor.getCount() > 0;
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
                try {
                    db.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Returns false when no row has this oid, because update then reports zero rows changed; the
     * pending flag is cleared alongside the new status.
     */
    public static boolean updateOfferStatus(String id, int status) {
        boolean result = false;
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            try {
                StringBuilder buf = new StringBuilder();
                buf.append("oid").append("=?");

                ContentValues values = new ContentValues();
                values.put("status", status);
                values.put("pending", false);
                result = db.update("offer",
                        values, buf.toString(), new String[]{id}) > 0;
            } catch (Exception e) {
            } finally {
                try {
                    db.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Returns today's count from the dl table, or 0 when there is no row for today or the database
     * can't be opened. incrementDailyCount clears the table before adding a new day's row.
     */
    public static int getDailyCount() {
        int count = 0;
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            // the count is kept per day of the year
            int day = GregorianCalendar.getInstance().get(Calendar.DAY_OF_YEAR);
            StringBuilder buf = new StringBuilder();
            // The day number is appended into the SQL, so day 45 gives the clause d=45.
            buf.append("d").append("=").append(day);
            Cursor cursor = null;
            try {
                cursor = db.query("dl",
                        new String[]{"c"},
                        buf.toString(), null, null, null, null);
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
                try {
                    db.close();
                } catch (Exception e) {
                }
            }
        }
        return count;
    }

    /**
     * Returns the first row whose pkg column equals packageName, or null when none matches, the
     * database is unavailable or the read throws.
     */
    public static Offer findOfferByPackage(String packageName) {
        Offer offer = null;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        buf.append("pkg").append("=?");
        Cursor cursor = null;
        try {
            cursor = db.query("offer", DatabaseSchema.OfferTable.columns,
                    buf.toString(), new String[]{packageName}, null, null, null);
            if (cursor.moveToFirst()) {
                offer = Offer.fromCursor(cursor);
            }
        } catch (Exception e) {
            offer = null;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
            try {
                db.close();
            } catch (Exception e) {
            }
        }
        return offer;
    }

    /**
     * Reads today's count, then writes count + 1 on the same connection. The cursor is closed in
     * the first finally block, before the write starts.
     */
    public static void incrementDailyCount() {
        int count = 0;
        boolean found = false;
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            // the count is kept per day of the year
            int day = GregorianCalendar.getInstance().get(Calendar.DAY_OF_YEAR);
            StringBuilder buf = new StringBuilder();
            buf.append("d").append("=").append(day);

            Cursor cursor = null;
            try {
                cursor = db.query("dl",
                        new String[]{"c"},
                        buf.toString(), null, null, null, null);
                if (cursor.moveToFirst()) {
                    found = true;
                    count = cursor.getInt(0);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
            }
            try {
                ContentValues values = new ContentValues();
                values.put("d", day);
                values.put("c", count + 1);
                // Today's row is updated in place. When it is missing, every dl row is deleted
                // first, so the table holds only the current day. For example, yesterday's row
                // with c=7 is replaced by a row for today with c=1, since count stays 0 when
                // nothing was found.
                if (found) {
                    db.update("dl", values, buf.toString(), null);
                } else {
                    db.delete("dl", null, null);
                    db.insert("dl", null, values);
                }
            } catch (Exception e) {
            } finally {
                try {
                    db.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Checks the pr table for this oid; addPendingId uses it to avoid inserting the same id twice.
     */
    public static boolean hasPendingId(String id) {
        boolean result = false;
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            StringBuilder buf = new StringBuilder();
            buf.append("oid").append("=?");
            Cursor cursor = null;
            try {
                cursor = db.query("pr", DatabaseSchema.RecordTable.columns,
                        buf.toString(), new String[]{id}, null, null, null);
                result = cursor.getCount() > 0;
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
                try {
                    db.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Inserts the oid only when hasPendingId reports it absent, so a repeated call with the same
     * id adds no second row when the check succeeds. hasPendingId opens its own connection while
     * this one is open.
     */
    public static void addPendingId(String id) {
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            try {
                if (!hasPendingId(id)) {
                    ContentValues values = new ContentValues();
                    values.put("oid", id);
                    db.insert("pr", null, values);
                }
            } catch (Exception e) {
            } finally {
                try {
                    db.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Deletes every pr row with this oid; an id that isn't there changes nothing.
     */
    public static void removePendingId(String id) {
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            try {
                StringBuilder buf = new StringBuilder();
                buf.append("oid").append("=?");
                db.delete("pr", buf.toString(), new String[]{id});
            } catch (Exception e) {
            } finally {
                try {
                    db.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Matches both the oid and the ak value derived from the current app key, so an offer saved
     * while another app key was configured is not returned. Returns null on no match, no database
     * or an error.
     */
    public static Offer findOfferByIdAndAk(String uuid) {
        Offer offer = null;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        buf.append("oid").append("=?")
                .append(" AND ")
                .append("ak").append("=?");
        // This derivation uses the same arguments as saveOffer: a null first argument, the app key
        // and the "offer" label. Otherwise the equality on ak would never hold for rows saved
        // under the same key.
        String appKey = ByteUtils.encode(ByteUtils.deriveKey(null,
                ConfigStore.getAppKey(),"offer"));

        Cursor cursor = null;
        try {
            cursor = db.query("offer",
                    DatabaseSchema.OfferTable.columns,
                    buf.toString(), new String[]{uuid, appKey}, null, null, null);
            if (cursor.moveToFirst()) {
                offer = Offer.fromCursor(cursor);
            }
        } catch (Exception e) {
            offer = null;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
            try {
                db.close();
            } catch (Exception e) {
            }
        }
        return offer;
    }

    /**
     * Returns the stored ak, sk and uid for this oid at indexes 0, 1 and 2. Returns null when
     * there is no row, the database is unavailable or the query throws.
     */
    public static String[] getOfferCredentials(String id) {
        String[] credentials = null;
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        buf.append("oid").append("=?");
        Cursor cursor = null;
        try {
            cursor = db.query("offer",
                    new String[]{"ak", "sk", "uid"}, buf.toString(), new String[]{id}, null, null, null);
            if (cursor.moveToFirst()) {
                credentials = new String[3];
                credentials[0] = cursor.getString(0);
                credentials[1] = cursor.getString(1);
                credentials[2] = cursor.getString(2);
            }
        } catch (Exception e) {
            credentials = null;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
            try {
                db.close();
            } catch (Exception e) {
            }
        }
        return credentials;
    }
}
