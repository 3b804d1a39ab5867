/*
 * Robolectric tests for ShortcutDatabase that check two things. First, a shortcut written with
 * insertShortcut comes back field for field from getShortcut, while the raw name, command and
 * password columns do not hold the plain values. Second, a database file built by hand in the
 * version-1 layout is upgraded on first use, with its old rows still readable and surviving an
 * export/import round trip. Both tests reach the same application-context database by its file
 * name.
 */
package de.hp.terminalshortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.hp.terminalshortcut.model.Shortcut;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutDatabaseTest {
    /**
     * Application context shared by both tests; ShortcutDatabase and the hand-built version-1 file
     * both resolve to the same on-disk database through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedShortcutKeepsItsValuesWhileTheStoredColumnsAreNotPlainText() {
        ShortcutDatabase database = new ShortcutDatabase(context);
        // The values mix semicolons, quotes, newlines and a non-ASCII letter, so the round trip
        // also proves that such characters survive storage unchanged.
        Shortcut shortcut = new Shortcut("", "echo 'a;b'\nwhoami", (byte) 1);
        shortcut.setPassword("pä;ss\nword");
        shortcut.setUser("bob");
        shortcut.setHost("example.org:2222");
        shortcut.setVariables("A B");
        shortcut.setIconId(3);
        shortcut.setPriority(7);
        shortcut.setConfirm(true);
        shortcut.setOutput(false);
        shortcut.setSize(20);
        database.insertShortcut(shortcut);

        // getIndex only has a meaningful value here because insertShortcut assigns it to the
        // passed object.
        Shortcut read = database.getShortcut(shortcut.getIndex());

        assertEquals("", read.getName());
        assertEquals("echo 'a;b'\nwhoami", read.getCommand());
        assertEquals("pä;ss\nword", read.getPassword());
        assertEquals("bob", read.getUser());
        assertEquals("example.org:2222", read.getHost());
        assertEquals("A B", read.getVariables());
        assertEquals(1, read.getType());
        assertEquals(3, read.getIconId());
        assertEquals(7, read.getPriority());
        assertEquals(true, read.isConfirm());
        assertEquals(false, read.isOutput());
        assertEquals(20, read.getSize());

        // Reads the raw columns with SQL, bypassing ShortcutDatabase. The try block closes both
        // the cursor and the database.
        try (SQLiteDatabase db = database.getReadableDatabase();
             Cursor cursor = db.rawQuery("SELECT name, phone_number, pass FROM shortcuts", null)) {
            cursor.moveToFirst();
            // Even the empty name is stored as a non-empty value, so the column cannot be holding
            // the plain text.
            assertFalse(cursor.getString(0).isEmpty());
            assertFalse(cursor.getString(1).contains("whoami"));
            assertFalse(cursor.getString(2).contains("word"));
        }
    }

    @Test
    public void upgradeFromVersionOneAddsTheUserColumnAndKeepsOldRowsReadableAndExportable() {
        // Creates the file under the name ShortcutDatabase uses, before ShortcutDatabase opens it,
        // so that it finds a version-1 schema that has no user column.
        SQLiteDatabase old = context.openOrCreateDatabase("contactsManager", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE shortcuts(id INTEGER PRIMARY KEY, name TEXT, phone_number TEXT, icon INTEGER,"
                + " weight INTEGER, superuser INTEGER, output INTEGER, pass TEXT, add1 TEXT, add2 TEXT, add3 TEXT,"
                + " add4 TEXT, add5 TEXT)");
        // Only id, name, command, password and add2 vary between rows. Name, command and password
        // are passed through StringCipher.encrypt as ShortcutDatabase would store them, while add2
        // stays plain.
        String insert = "INSERT INTO shortcuts VALUES(?, ?, ?, 0, 100, 0, 1, ?, 'n', ?, '', '', '')";
        old.execSQL(insert, new Object[]{1, StringCipher.encrypt("Local"), StringCipher.encrypt("ls"),
                StringCipher.encrypt(""), ""});
        // Version 1 packed an SSH shortcut's host, user and password into its command.
        old.execSQL(insert, new Object[]{2, StringCipher.encrypt("Packed"),
                StringCipher.encrypt("@SSH:example.org&alice&pw=A=1 && echo $A"), StringCipher.encrypt(""), "SSH"});
        // Marking the file as version 1 is what makes the next open run the upgrade path.
        old.setVersion(1);
        old.close();

        ShortcutDatabase database = new ShortcutDatabase(context);
        Shortcut shortcut = new Shortcut("Remote", "uptime", (byte) 1);
        shortcut.setUser("alice");
        database.insertShortcut(shortcut);

        // This only round-trips if the upgrade added a column for the user.
        assertEquals("alice", database.getShortcut(shortcut.getIndex()).getUser());
        Shortcut packed = database.getShortcut(2);
        // The packed command is expected to split into host with a default port 22 appended, user,
        // password, and the rest as the command.
        assertEquals(Arrays.asList("example.org:22", "alice", "pw", "A=1 && echo $A"),
                Arrays.asList(packed.getHost(), packed.getUser(), packed.getPassword(), packed.getCommand()));
        // Exports all rows and feeds the result back through importShortcuts, so both old rows and
        // the new one must survive serialization.
        List<Shortcut> exported = database.importShortcuts(database.exportShortcuts());
        assertEquals(Arrays.asList("Local", "Packed", "Remote"),
                Arrays.asList(exported.get(0).getName(), exported.get(1).getName(), exported.get(2).getName()));
    }
}
