/*
 * Test helpers that seed shortcuts, start ShowShortcuts and read its RecyclerView rows after
 * forcing a layout pass. They also open and drive the settings editor and wait on the main looper
 * for work posted by other threads. saveHost chains openEditor, the host dialog, nextMessage and
 * clickEditorMenu, and gives back the host test's message. startSshServer supplies a local server
 * that accepts PASSWORD, which saveHost types into the dialog.
 */
package de.hp.terminalshortcut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import de.hp.terminalshortcut.model.Shortcut;
import de.hp.terminalshortcut.settings.SettingsDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests: starting the activity, reading its rows, waiting for other threads. */
final class TestSupport {
    /**
     * The only password the test SSH server accepts, and the one saveHost types in.
     */
    static final String PASSWORD = "secret";

    private TestSupport() {
    }

    /**
     * Opens its own ShortcutDatabase on the application context, so the data is visible to the
     * activity and to the tests' own database objects. The returned shortcut carries the index
     * assigned by the insert.
     */
    static Shortcut save(String name, String command, byte type, int priority) {
        Shortcut shortcut = new Shortcut(name, command, type);
        shortcut.setPriority(priority);
        new ShortcutDatabase(RuntimeEnvironment.getApplication()).insertShortcut(shortcut);
        return shortcut;
    }

    static ShowShortcuts start(Intent intent) {
        // setup drives the activity through create, start and resume, so its views exist when this
        // returns.
        return Robolectric.buildActivity(ShowShortcuts.class, intent).setup().get();
    }

    static ShowShortcuts start() {
        return start(null);
    }

    static RecyclerView list(Activity activity) {
        // Assumes the RecyclerView is the first child of the content view.
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Runs pending main-looper work first, so that adapter updates are applied before the
        // layout.
        idle();
        // Robolectric does no real layout pass, so the list is measured and laid out at a fixed
        // 1000 by 3000 size to create and bind its child rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    /** Each shown row as "name | command". */
    static List<String> rows(Activity activity) {
        RecyclerView list = list(activity);
        List<String> rows = new ArrayList<>();
        // Only rows that fit in the 3000-pixel layout become children, so longer lists would be
        // cut off here.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.commandname)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.command)).getText());
        }
        return rows;
    }

    static View row(Activity activity, int position) {
        return list(activity).getChildAt(position);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, and its clock, until work posted from other threads makes the condition true. */
    static void waitFor(BooleanSupplier condition) {
        // Gives up with an AssertionError after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Advancing the looper clock by 100 ms also runs delayed posts. The short sleep lets
            // background threads make progress between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A real SSH server on 127.0.0.1 that runs each command with sh -c and takes PASSWORD. */
    static SshServer startSshServer() throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the server pick a free port, which callers read back with getPort.
        sshd.setPort(0);
        // Generates a host key at start.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> PASSWORD.equals(password));
        // Each exec request is handed to sh -c as a single argument.
        sshd.setCommandFactory((channel, command) ->
                new ProcessShellFactory(command, "sh", "-c", command).createShell(channel));
        sshd.start();
        return sshd;
    }

    /** The editor the activity shows, after a long press's "Edit" or a new shortcut from the menu. */
    static SettingsDialog editor(ShowShortcuts activity) {
        idle();
        // Returns null when no editor fragment is attached, which tests use to check that the
        // sheet was dismissed.
        return (SettingsDialog) activity.getSupportFragmentManager().findFragmentByTag("settings");
    }

    static void openEditor(ShowShortcuts activity, int position) {
        row(activity, position).performLongClick();
        // Item 0 of the long-press dialog opens the editor.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    static void clickEditorMenu(ShowShortcuts activity, int id) {
        android.support.v7.widget.Toolbar toolbar = editor(activity).getView().findViewById(R.id.toolbar);
        // Fires the toolbar item's handler as a tap would, then idles so the follow-up work runs.
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** The message of the next dialog shown after the given one that is not a progress dialog. */
    static String nextMessage(AlertDialog after) {
        waitFor(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // Skips the given dialog itself and any ProgressDialog, which is also an AlertDialog,
            // so it waits for the dialog that holds the result.
            return latest != after && !(latest instanceof ProgressDialog) && latest.isShowing();
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Sets host and password through the editor's host dialog, saves the editor and gives the host test's message. */
    static String saveHost(ShowShortcuts activity, int position, String host) {
        openEditor(activity, position);
        editor(activity).getView().findViewById(R.id.settings_host).performClick();
        AlertDialog hostDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) hostDialog.findViewById(R.id.settings_host_edit)).setText(host);
        ((EditText) hostDialog.findViewById(R.id.settings_password_edit)).setText(PASSWORD);
        // The positive button starts the host test. The message is awaited before saving, so the
        // test finishes before the editor is saved.
        hostDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String message = nextMessage(hostDialog);
        clickEditorMenu(activity, R.id.save);
        return message;
    }
}
