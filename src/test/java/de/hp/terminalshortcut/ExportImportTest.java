/*
 * Robolectric checks of the export and import menu items. They drive the folder chooser dialogs by
 * their view ids and inspect the result through a separate ShortcutDatabase handle. describe
 * flattens every stored field into one string, so a round trip is compared field by field.
 * TestSupport.rows shows what the list displays.
 */
package de.hp.terminalshortcut;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.dialog.DialogIds;
import app.folderchooser.ChooserIds;
import de.hp.terminalshortcut.model.Shortcut;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {
    /**
     * Opened on the same application as the activity, so shortcuts seeded here are the ones the
     * activity lists.
     */
    private final ShortcutDatabase database = new ShortcutDatabase(RuntimeEnvironment.getApplication());

    @Before
    public void grantStorage() {
        // Runs before each test, since export and import go through files in external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Opens the import chooser and clicks each entry whose file name matches. Null entries are
     * skipped, and when no name matches nothing is clicked and no import happens.
     */
    private static void importFile(ShowShortcuts activity, String name) {
        shadowOf(activity).clickMenuItem(R.id.import_shortcuts);
        ListView files = ShadowAlertDialog.getLatestAlertDialog().findViewById(ChooserIds.lib_folder_chooser_list);
        for (int i = 0; i < files.getCount(); i++) {
            File file = (File) files.getItemAtPosition(i);
            if (file != null && file.getName().equals(name))
                files.performItemClick(null, i, 0);
        }
    }

    private static String describe(Shortcut s) {
        // The index is left out, so shortcuts inserted again after deleteAll can still match their
        // originals.
        return String.join("|", s.getName(), s.getCommand(), s.getHost(), s.getUser(), s.getPassword(),
                s.getVariables(), "" + s.getType(), "" + s.getIconId(), "" + s.getPriority(), "" + s.isUseSu(),
                "" + s.isOutput(), "" + s.isConfirm(), "" + s.getSize());
    }

    @Test
    public void exportThenImportIntoAnEmptiedDatabaseGivesTheShortcutsBack() {
        Shortcut remote = new Shortcut("Remote", "uptime", (byte) 1);
        remote.setHost("example.org:2222");
        remote.setUser("alice");
        // The ';' and newline here and in the local command below must come back unchanged through
        // export and import.
        remote.setPassword("p;w\nd");
        remote.setPriority(1);
        remote.setConfirm(true);
        database.insertShortcut(remote);
        Shortcut local = new Shortcut("Local", "echo a;b\necho $X", (byte) 2);
        local.setVariables("X");
        local.setIconId(2);
        local.setPriority(2);
        local.setUseSu(true);
        local.setOutput(false);
        local.setSize(20);
        database.insertShortcut(local);
        ShowShortcuts activity = TestSupport.start();

        shadowOf(activity).clickMenuItem(R.id.export_shortcuts);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) chooser.findViewById(ChooserIds.lib_folder_chooser_edittext)).setText("backup.txt");
        chooser.findViewById(DialogIds.lib_mdialog_button2).performClick();
        // The database is emptied before the import, so every row found afterwards came from the
        // file.
        database.deleteAll();
        importFile(activity, "backup.txt");

        List<Shortcut> imported = database.getAllShortcuts();
        assertEquals(Arrays.asList(describe(remote), describe(local)),
                Arrays.asList(describe(imported.get(0)), describe(imported.get(1))));
        assertEquals(Arrays.asList("Remote | SSH: uptime", "Local | echo a;b \u21a9 echo $X"), TestSupport.rows(activity));
    }

    @Test
    public void importOfAFileThatIsNoExportChangesNothing() throws Exception {
        TestSupport.save("Kept", "true", (byte) 2, 1);
        // A plain text file in the chooser's start folder that is not an export.
        Files.write(new File(Environment.getExternalStorageDirectory(), "notes.txt").toPath(), "just notes\n".getBytes());
        ShowShortcuts activity = TestSupport.start();

        importFile(activity, "notes.txt");

        // The failed import leaves the one saved shortcut both in the database and on screen.
        assertEquals("This file is not a shortcut export.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, database.getAllShortcuts().size());
        assertEquals(Arrays.asList("Kept | true"), TestSupport.rows(activity));
    }
}
