/*
 * Stores shortcuts in one SQLite table and moves them in and out of a text export. Name, command
 * and password go through StringCipher.encrypt on write and StringCipher.decrypt on read, while
 * the other columns are stored as given; readShortcut maps a cursor row back by column position.
 * Each method that opens the database synchronizes on the static dbLock. exportShortcuts writes
 * one ';'-separated line per shortcut and passes the whole text through StringCipher.encrypt;
 * importShortcuts reverses that and returns the parsed shortcuts without writing them to the
 * table.
 */
package de.hp.terminalshortcut;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.hp.terminalshortcut.model.Shortcut;

import java.util.ArrayList;
import java.util.List;

public class ShortcutDatabase extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old value; version 2 is the one
     * that has the user column.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "contactsManager";
    private static final String TABLE_SHORTCUTS = "shortcuts";
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_COMMAND = "phone_number";
    private static final String KEY_ICON = "icon";
    private static final String KEY_WEIGHT = "weight";
    private static final String KEY_SUDO ="superuser";
    private static final String KEY_OUTPUT ="output";
    private static final String KEY_PASS ="pass";
    private static final String KEY_CONFIRM ="add1";
    private static final String KEY_TYPE ="add2";
    private static final String KEY_VARIABLES="add3";
    private static final String KEY_SIZE="add4";
    private static final String KEY_HOST="add5";
    private static final String KEY_USER="user";
    /**
     * Static, so the lock is shared by every instance and serializes database access across all of
     * them.
     */
    private static final Object dbLock = new Object();

    public ShortcutDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Reads by column index, so the cursor must list columns in the onCreate order: id, name,
     * command, icon, weight, superuser, output, pass, then add1 to add5 and user. The projection
     * in getShortcut and SELECT * in getAllShortcuts both give that order, and on tables upgraded
     * from version 1, ALTER TABLE appends user last, which keeps it at index 13. Numeric columns
     * are fetched as strings and parsed, and the confirm flag is true only for "y".
     */
    private Shortcut readShortcut(Cursor cursor) {
        return new Shortcut(
                Integer.parseInt(cursor.getString(0)),
                StringCipher.decrypt(cursor.getString(1)),
                StringCipher.decrypt(cursor.getString(2)),
                Integer.parseInt(cursor.getString(3)),
                Integer.parseInt(cursor.getString(4)),
                Integer.parseInt(cursor.getString(5)),
                Integer.parseInt(cursor.getString(6)),
                StringCipher.decrypt(cursor.getString(7)),
                cursor.getString(8).equals("y"),//KEY_CONFIRM
                    cursor.getString(9),
                    cursor.getString(10),
                cursor.getString(11),
                    cursor.getString(12),
                    cursor.getString(13)
        );
    }

    /**
     * Import fields may be empty or non-numeric, so any unparsable value becomes 0 instead of
     * aborting the import; for example, the default "" for a missing icon field gives icon 0.
     */
    private Integer parseIntOrZero(String s) {
        try {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // INTEGER PRIMARY KEY makes id an alias of SQLite's rowid, so the value db.insert returns
        // is the new row's id.
        String CREATE_SHORTCUTS_TABLE = "CREATE TABLE " + TABLE_SHORTCUTS + "("
                + "" + KEY_ID + " INTEGER PRIMARY KEY," +
                KEY_NAME + " TEXT," +
                KEY_COMMAND + " TEXT," +
                KEY_ICON + " INTEGER," +
                KEY_WEIGHT + " INTEGER," +
                KEY_SUDO + " INTEGER," +
                KEY_OUTPUT + " INTEGER," +
                KEY_PASS + " TEXT," +
                KEY_CONFIRM + " TEXT," +
                KEY_TYPE + " TEXT," +
                KEY_VARIABLES + " TEXT," +
                KEY_SIZE + " TEXT," +
                KEY_HOST + " TEXT," +
                KEY_USER + " TEXT" +
                ")";
        db.execSQL(CREATE_SHORTCUTS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a version-1 table lacks the user column; fresh installs get it from onCreate, so
        // this never adds the column twice.
        if(oldVersion < 2){
            db.execSQL("ALTER TABLE " + TABLE_SHORTCUTS + " ADD " + KEY_USER + " TEXT");
        }
    }

    public Shortcut getShortcut(int id) {
        synchronized (dbLock) {
            SQLiteDatabase db = this.getReadableDatabase();

            String[] projection = {KEY_ID, KEY_NAME, KEY_COMMAND, KEY_ICON, KEY_WEIGHT, KEY_SUDO, KEY_OUTPUT, KEY_PASS, KEY_CONFIRM,
                    KEY_TYPE, KEY_VARIABLES, KEY_SIZE, KEY_HOST, KEY_USER};
            Cursor cursor = db.query(
                    TABLE_SHORTCUTS,
                    projection,
                    KEY_ID + "=?",
                    new String[]{String.valueOf(id)},
                    null, null, null, null
            );

            // No row has this id, so the caller gets null.
            if(cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            Shortcut shortcut = readShortcut(cursor);
            cursor.close();
            db.close();

            return shortcut;
        }
    }

    public List<Shortcut> importShortcuts(String data) {
        List<Shortcut> shortcuts = new ArrayList<>();

        String decrypted = StringCipher.decrypt(data);
        // A blank line, for example between records, splits to an empty string and is skipped
        // below.
        String[] lines = decrypted.split("\n");

        for (String line : lines) {
            if(line.equals(""))
                continue;

            // String.split drops trailing empty strings, so a line whose last fields are empty
            // yields fewer than 14 parts. For example, a line ending in "SSH;;;;" splits into 10
            // parts, and indices 10 to 13 keep their "" defaults.
            String[] parts = line.split(";");

            // Defaults for fields that are missing or empty in the imported line
            String[] record = new String[] {
                    "0", "Error", "Error",
                    "", "", "", "",
                    "", "", "", "",
                    "", "", ""
            };

            // Empty fields keep their default, so a missing name or command reads as "Error" and a
            // missing id as 0.
            for(int i=0; i<parts.length; i++) {
                if(!parts[i].equals(""))
                    record[i] = parts[i];
            }

            // Positions match the layout written by exportShortcuts, and text that export escaped
            // is restored with unescapeText. The type stays the raw text, "SSH" or empty, which is
            // the same form the table stores.
            shortcuts.add(new Shortcut(
                    parseIntOrZero(record[0]),
                    unescapeText(record[1]),
                    unescapeText(record[2]),
                    parseIntOrZero(record[3]),
                    parseIntOrZero(record[4]),
                    parseIntOrZero(record[5]),
                    parseIntOrZero(record[6]),
                    unescapeText(record[7]),
                    record[8].equals("y"),
                    record[9],
                    unescapeText(record[10]),
                    record[11],
                    unescapeText(record[12]),
                    unescapeText(record[13])
            ));
        }

        return shortcuts;
    }

    /**
     * Loads all rows and then deletes them one by one by index; each deleteShortcut call takes
     * dbLock separately.
     */
    public void deleteAll() {
        List<Shortcut> all = getAllShortcuts();
        for(Shortcut s : all) {
            deleteShortcut(s);
        }
    }

    public void insertShortcut(Shortcut shortcut) {
        synchronized (dbLock) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_NAME, StringCipher.encrypt(shortcut.getName()));
            values.put(KEY_COMMAND, StringCipher.encrypt(shortcut.getCommandText()));
            values.put(KEY_ICON, shortcut.getIconId());
            values.put(KEY_WEIGHT, shortcut.getPriority());
            values.put(KEY_SUDO, shortcut.isUseSu() ? 1 : 0);
            values.put(KEY_OUTPUT, shortcut.isOutput() ? 1 : 0);
            values.put(KEY_PASS, StringCipher.encrypt(shortcut.getPassword()));
            values.put(KEY_CONFIRM, shortcut.isConfirm() ? "y" : "n");
            // The type column holds "SSH" for type 1 and an empty string for any other type, the
            // same encoding exportShortcuts uses.
            values.put(KEY_TYPE, (shortcut.getType() == 1) ? "SSH" : "");
            values.put(KEY_VARIABLES, shortcut.getVariables());
            values.put(KEY_SIZE, shortcut.getSize());
            values.put(KEY_HOST, shortcut.getHost());
            values.put(KEY_USER,shortcut.getUser());

            // The returned row id, or -1 if the insert fails, becomes the shortcut's index, which
            // getShortcut, deleteShortcut and updateShortcut later match against the id column.
            long rowId = db.insert(TABLE_SHORTCUTS, null, values);
            db.close();

            shortcut.setIndex((int) rowId);
        }
    }

    String escapeText(String text) {
        return text
                .replace(";", "@@SEMICOLON@@")
                .replace("\n", "@@NEWLINE@@");
    }

    public List<Shortcut> getAllShortcuts() {
        synchronized (dbLock) {
            List<Shortcut> shortcutList = new ArrayList<>();

            String selectQuery = "SELECT  * FROM " + TABLE_SHORTCUTS;
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    shortcutList.add(readShortcut(cursor));
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();
            return shortcutList;
        }
    }

    public void deleteShortcut(Shortcut shortcut) {
        synchronized (dbLock) {
            SQLiteDatabase db = this.getWritableDatabase();
            // Deletes the row whose id equals the shortcut's index; when no row matches, nothing
            // is deleted.
            db.delete(TABLE_SHORTCUTS, KEY_ID + " = ?",
                    new String[]{String.valueOf(shortcut.getIndex())});
            db.close();
        }
    }

    public String exportShortcuts() {
        List<Shortcut> allShortcuts = getAllShortcuts();

        String exportString = "";

        for(Shortcut s : allShortcuts) {
            // The field order here defines the import layout: index, name, command, icon,
            // priority, su flag, output flag, password, confirm, type, variables, size, host,
            // user. Values come already decrypted from getAllShortcuts. Name, command, password
            // and variables are escaped so their ';' and newlines survive, and a null user is
            // written as empty.
            exportString += s.getIndex() + ";" +
                    escapeText(s.getName()) + ";" +
                    escapeText(s.getCommandText()) + ";" +
                    s.getIconId() + ";" +
                    s.getPriority() + ";" +
                    (s.isUseSu() ? 1 : 0) + ";" +
                    (s.isOutput() ? 1 : 0) + ";" +
                    escapeText(s.getPassword()) + ";" +
                    (s.isConfirm() ? "y" : "n") + ";" +
                    ((s.getType() == 1) ? "SSH" : "") + ";" +
                    escapeText(s.getVariables()) + ";" +
                    s.getSize() + ";" +
                    s.getHost() + ";" +
                    (s.getUser() == null ? "" : escapeText(s.getUser())) + "\n";
        }

        // The whole text is encrypted as one string, and importShortcuts decrypts it before
        // splitting it into lines.
        return StringCipher.encrypt(exportString);
    }

    String unescapeText(String text) {
        return text
                .replace("@@SEMICOLON@@", ";")
                .replace("@@NEWLINE@@", "\n");
    }

    /**
     * Rewrites every column of the row whose id equals the shortcut's index, using the same
     * encodings as insertShortcut except that size is turned into a string first. The method holds
     * both the instance monitor and dbLock.
     */
    public synchronized void updateShortcut(Shortcut shortcut) {
        synchronized (dbLock) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_NAME, StringCipher.encrypt(shortcut.getName()));
            values.put(KEY_COMMAND, StringCipher.encrypt(shortcut.getCommandText()));
            values.put(KEY_ICON, shortcut.getIconId());
            values.put(KEY_WEIGHT, shortcut.getPriority());
            values.put(KEY_SUDO, shortcut.isUseSu() ? 1 : 0);
            values.put(KEY_OUTPUT, shortcut.isOutput() ? 1 : 0);
            values.put(KEY_PASS, StringCipher.encrypt(shortcut.getPassword()));
            values.put(KEY_CONFIRM, shortcut.isConfirm() ? "y" : "n");
            values.put(KEY_TYPE, (shortcut.getType() == 1) ? "SSH" : "");
            values.put(KEY_VARIABLES, shortcut.getVariables());
            values.put(KEY_SIZE, "" + shortcut.getSize());
            values.put(KEY_HOST, shortcut.getHost());
            values.put(KEY_USER, shortcut.getUser());

            db.update(TABLE_SHORTCUTS, values, KEY_ID + " = ?",
                    new String[]{String.valueOf(shortcut.getIndex())});
        }
    }
}
