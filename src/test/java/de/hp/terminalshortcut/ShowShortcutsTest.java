/*
 * End-to-end Robolectric tests of the ShowShortcuts activity. They seed the database through
 * TestSupport, start the activity, drive its menu, long-press dialog, editor sheet and drag
 * callback, and then compare the visible rows and the stored shortcuts. One test runs a local SSH
 * server, then checks that the editor's host test writes the server key to known_hosts.txt and
 * reports a refused connection on a closed port.
 */
package de.hp.terminalshortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.apache.sshd.server.SshServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import de.hp.terminalshortcut.model.Shortcut;
import de.hp.terminalshortcut.settings.SettingsDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShowShortcutsTest {
    /**
     * Opened on the same application context that TestSupport.save and the activity use, so it
     * sees every row they write.
     */
    private final ShortcutDatabase database = new ShortcutDatabase(RuntimeEnvironment.getApplication());

    @Test
    public void startShowsSavedShortcutsInPriorityOrder() {
        // Remote is inserted first but has the higher priority number. Expecting Local first shows
        // that the list sorts by ascending priority, not by insertion order.
        TestSupport.save("Remote", "uptime", (byte) 1, 5);
        TestSupport.save("Local", "ls\n-l", (byte) 2, 1);

        List<String> rows = TestSupport.rows(TestSupport.start());

        System.out.println("ShowShortcuts shows: " + rows);
        assertEquals(Arrays.asList("Local | ls \u21a9 -l", "Remote | SSH: uptime"), rows);
    }

    @Test
    public void addSavesOnSaveAndNothingOnCancel() {
        ShowShortcuts activity = TestSupport.start();

        shadowOf(activity).clickMenuItem(R.id.new_local);
        TestSupport.clickEditorMenu(activity, R.id.cancel);
        // Cancelling a new local shortcut must write nothing.
        assertTrue(database.getAllShortcuts().isEmpty());

        shadowOf(activity).clickMenuItem(R.id.new_ssh);
        View editor = TestSupport.editor(activity).getView();
        ((EditText) editor.findViewById(R.id.settings_name_edit)).setText("Disk");
        ((EditText) editor.findViewById(R.id.command)).setText("df -h");
        TestSupport.clickEditorMenu(activity, R.id.save);

        Shortcut saved = database.getAllShortcuts().get(0);
        // Exactly one row must exist, so the earlier cancel left no partial entry behind.
        assertEquals(1, database.getAllShortcuts().size());
        assertEquals(1, saved.getType());
        assertEquals(Collections.singletonList("Disk | SSH: df -h"), TestSupport.rows(activity));
        // A null editor means the sheet was dismissed after saving.
        assertNull(TestSupport.editor(activity));
    }

    @Test
    public void editChangesNameAndIconThroughTheEditor() {
        Shortcut shortcut = TestSupport.save("Old", "true", (byte) 2, 1);
        ShowShortcuts activity = TestSupport.start();

        TestSupport.openEditor(activity, 0);
        View editor = TestSupport.editor(activity).getView();
        ((EditText) editor.findViewById(R.id.settings_name_edit)).setText("New");
        editor.findViewById(R.id.settings_icon_edit).performClick();
        // The icon picker opens as an alert dialog whose scroll view is filled later, so the test
        // waits until its first row exists.
        ScrollView icons = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.scroll_view);
        TestSupport.waitFor(() -> icons.getChildAt(0) instanceof LinearLayout);
        // Picks the second image in the first row of the picker.
        ImageView secondIcon = (ImageView) ((LinearLayout) ((LinearLayout) icons.getChildAt(0)).getChildAt(0)).getChildAt(1);
        secondIcon.performClick();
        TestSupport.clickEditorMenu(activity, R.id.save);

        Shortcut saved = database.getShortcut(shortcut.getIndex());
        assertEquals("New", saved.getName());
        assertEquals(4, saved.getIconId()); // icons are offered sorted by name: Document, Gear, ...
        assertEquals(Collections.singletonList("New | true"), TestSupport.rows(activity));
    }

    @Test
    public void editorIsADarkSheetWithCancelAndSaveOnItsBar() {
        TestSupport.save("Backup", "tar czf /sdcard/b.tgz /data", (byte) 2, 1);
        ShowShortcuts activity = TestSupport.start();

        TestSupport.openEditor(activity, 0);
        SettingsDialog editor = TestSupport.editor(activity);
        View sheet = editor.getDialog().findViewById(android.support.design.R.id.design_bottom_sheet);
        Toolbar toolbar = editor.getView().findViewById(R.id.toolbar);

        // The highlighter paints the command white, so the sheet must be dark.
        assertTrue(Color.luminance(((ColorDrawable) sheet.getBackground()).getColor()) < 0.1f);
        // Both cancel and save must be forced onto the bar as action buttons rather than hidden in
        // an overflow menu.
        assertTrue(((MenuItemImpl) toolbar.getMenu().findItem(R.id.cancel)).requiresActionButton());
        assertTrue(((MenuItemImpl) toolbar.getMenu().findItem(R.id.save)).requiresActionButton());
    }

    @Test
    public void deleteRemovesTheShortcut() {
        TestSupport.save("Gone", "true", (byte) 2, 1);
        ShowShortcuts activity = TestSupport.start();

        TestSupport.row(activity, 0).performLongClick();
        // In the long-press dialog, item 1 is delete (item 0 is edit, as openEditor uses).
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        assertTrue(database.getAllShortcuts().isEmpty());
        assertTrue(TestSupport.rows(activity).isEmpty());
    }

    @Test
    public void moveReordersAndTheOrderSurvivesARestart() throws Exception {
        TestSupport.save("A", "a", (byte) 2, 1);
        TestSupport.save("B", "b", (byte) 2, 2);
        TestSupport.save("C", "c", (byte) 2, 3);
        ShowShortcuts activity = TestSupport.start();

        shadowOf(activity).clickMenuItem(R.id.reorder);
        RecyclerView list = TestSupport.list(activity);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.drag_handle).getVisibility());
        // ItemTouchHelper keeps its callback in a private field. Reading it lets the test call
        // onMove directly instead of simulating a touch drag. The helper is the list's first item
        // decoration.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0))).onMove(list,
                list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2));

        assertEquals(Arrays.asList("B | b", "C | c", "A | a"), TestSupport.rows(activity));
        // A freshly started activity reads the order from the database, so this proves that the
        // move was persisted.
        assertEquals(Arrays.asList("B | b", "C | c", "A | a"), TestSupport.rows(TestSupport.start()));
    }

    @Test
    public void hostTestStoresTheKeyOfAReachableServerAndReportsAClosedPort() throws Exception {
        SshServer sshd = TestSupport.startSshServer();
        int closedPort;
        // Binding port 0 obtains a free port, and closing the socket leaves nothing listening
        // there, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            TestSupport.save("Remote", "uptime", (byte) 1, 1);
            ShowShortcuts activity = TestSupport.start();

            String message = TestSupport.saveHost(activity, 0, "127.0.0.1:" + sshd.getPort());

            assertEquals("Host connection succeeded.", message.trim());
            File knownHosts = new File(activity.getExternalFilesDir(null), "known_hosts.txt");
            // The key is recorded with the bracketed host:port form used in known_hosts files for
            // a non-default port.
            assertTrue(new String(Files.readAllBytes(knownHosts.toPath())).contains("[127.0.0.1]:" + sshd.getPort()));
            // The host typed into the dialog is stored on save.
            assertEquals("127.0.0.1:" + sshd.getPort(), database.getAllShortcuts().get(0).getHost());

            message = TestSupport.saveHost(activity, 0, "127.0.0.1:" + closedPort);
            // The message doubles as the failure text, so an unexpected wording is shown when the
            // assertion fails.
            assertTrue(message, message.contains("refused") && message.endsWith("Adding the host probably failed."));
        } finally {
            // Stops the server immediately, even if an assertion failed.
            sshd.stop(true);
        }
    }
}
