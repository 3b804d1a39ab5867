/*
 * Robolectric checks of running shortcuts from the list. They cover variable prompts, the confirm
 * question, toasts for runs without output, the output dialog's size and save buttons, SSH
 * host-key handling against an embedded server, and cancelling. Rows are tapped and prompts
 * answered through answer. outputDialog polls until the runner has replaced the wait text, and
 * HomeShortcutTest reuses it with output.
 */
package de.hp.terminalshortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.sshd.server.SshServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.dialog.DialogIds;
import de.hp.terminalshortcut.model.Shortcut;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RunShortcutTest {
    private final ShortcutDatabase database = new ShortcutDatabase(RuntimeEnvironment.getApplication());

    /**
     * Saves a local shortcut named "Run". With output false the run reports through a toast
     * instead of the output dialog.
     */
    private static Shortcut save(String command, String variables, boolean output) {
        Shortcut shortcut = new Shortcut("Run", command, (byte) 2);
        shortcut.setVariables(variables);
        shortcut.setOutput(output);
        new ShortcutDatabase(RuntimeEnvironment.getApplication()).insertShortcut(shortcut);
        return shortcut;
    }

    /**
     * Types into the latest prompt and presses OK, then idles so the next prompt or the run has
     * started.
     */
    private static void answer(String value) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** Waits for the output dialog and gives it once its text is set. */
    static AlertDialog outputDialog() {
        String wait = RuntimeEnvironment.getApplication().getString(R.string.wait);
        // The output view first shows the wait text, so any other text means the runner has
        // written its result. A null view means the output dialog is not up yet.
        TestSupport.waitFor(() -> {
            TextView output = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.output);
            return output != null && !output.getText().toString().equals(wait);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String output(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.output)).getText().toString();
    }

    @Test
    public void localRunAsksForEachVariableAndShowsTheOutput() {
        // The two variables are asked in the order listed and set for the shell, so the echo
        // prints "one and two words".
        save("echo \"$FIRST and $SECOND\"", "FIRST SECOND", true);
        ShowShortcuts activity = TestSupport.start();

        TestSupport.row(activity, 0).performClick();
        answer("one");
        answer("two words");

        assertEquals("one and two words", output(outputDialog()));
    }

    @Test
    public void declinedConfirmationRunsNothing() {
        File marker = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ran");
        // The command only creates this file, so its absence proves the command never ran.
        Shortcut shortcut = new Shortcut("Careful", "touch " + marker, (byte) 2);
        shortcut.setConfirm(true);
        database.insertShortcut(shortcut);
        ShowShortcuts activity = TestSupport.start();

        TestSupport.row(activity, 0).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Run Careful?", shadowOf(question).getMessage().toString());
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();

        // After Cancel neither a progress dialog nor the marker file appears.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(marker.exists());
    }

    @Test
    public void withoutOutputAToastShowsSuccessOrStderr() {
        save("true", "", false);
        save("echo oops >&2", "", false);
        // Rows follow insertion order here: row 0 succeeds silently, row 1 writes to stderr, and
        // row 2 floods stdout.
        save("seq 200000", "", false);
        ShowShortcuts activity = TestSupport.start();

        TestSupport.row(activity, 0).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Command executed successfully.", ShadowToast.getTextOfLatestToast());

        TestSupport.row(activity, 1).performClick();
        // The success text starts with "Command", so a toast without that prefix is the new stderr
        // toast, "oops\n".
        TestSupport.waitFor(() -> !ShadowToast.getTextOfLatestToast().startsWith("Command"));
        assertEquals("oops\n", ShadowToast.getTextOfLatestToast());

        // More stdout than a pipe holds, which nobody shows.
        TestSupport.row(activity, 2).performClick();
        // Waiting for a "Command" toast after "oops" proves the run finished and reported success
        // despite the large output.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Command"));
    }

    @Test
    public void plusInTheOutputDialogSavesTheTextSize() {
        Shortcut shortcut = save("echo big", "", true);
        ShowShortcuts activity = TestSupport.start();
        TestSupport.row(activity, 0).performClick();
        AlertDialog dialog = outputDialog();

        // One press stores size 18 for the shortcut. The view's size is in scaled pixels, hence 18
        // times scaledDensity.
        dialog.findViewById(R.id.plus).performClick();

        assertEquals(18, database.getShortcut(shortcut.getIndex()).getSize());
        assertEquals(18f * activity.getResources().getDisplayMetrics().scaledDensity,
                ((TextView) dialog.findViewById(R.id.output)).getTextSize(), 0.01f);
    }

    @Test
    public void saveAsksForThePermissionThenOverwritesTheChosenFile() throws Exception {
        save("echo kept", "", true);
        ShowShortcuts activity = TestSupport.start();
        TestSupport.row(activity, 0).performClick();
        AlertDialog dialog = outputDialog();

        // Without the permission the first press only requests it, and the output dialog stays the
        // latest one.
        dialog.findViewById(R.id.save).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());

        File file = new File(Environment.getExternalStorageDirectory(), "output.txt");
        Files.write(file.toPath(), "old".getBytes());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dialog.findViewById(R.id.save).performClick();
        // The chooser is accepted as it is. The existing output.txt then brings up the overwrite
        // question, whose second button replaces "old" with the output.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(DialogIds.lib_mdialog_button2).performClick();
        AlertDialog overwrite = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The file exists. Overwrite it?",
                ((TextView) overwrite.findViewById(DialogIds.lib_mdialog_message)).getText().toString());
        overwrite.findViewById(DialogIds.lib_mdialog_button2).performClick();

        assertEquals("kept", new String(Files.readAllBytes(file.toPath())));
        assertEquals("Saved to " + file.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sshRunShowsTheUnknownKeyUntilTheHostIsSavedThenTheOutput() throws Exception {
        // The embedded server's host key is not yet known, so the first run stops with an
        // UnknownHostKey message pointing to host settings. saveHost stores the host for row 0,
        // after which the same run prints.
        SshServer sshd = TestSupport.startSshServer();
        try {
            Shortcut shortcut = new Shortcut("Remote", "echo \"remote $WHO\"", (byte) 1);
            shortcut.setHost("127.0.0.1:" + sshd.getPort());
            shortcut.setPassword(TestSupport.PASSWORD);
            shortcut.setVariables("WHO");
            database.insertShortcut(shortcut);
            ShowShortcuts activity = TestSupport.start();

            TestSupport.row(activity, 0).performClick();
            answer("me");
            String message = TestSupport.nextMessage(ShadowAlertDialog.getLatestAlertDialog());
            assertTrue(message, message.startsWith("UnknownHostKey") && message.contains("Go to host settings"));

            TestSupport.saveHost(activity, 0, "127.0.0.1:" + sshd.getPort());
            TestSupport.row(activity, 0).performClick();
            answer("me");

            assertEquals("remote me", output(outputDialog()));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running for later
            // tests.
            sshd.stop(true);
        }
    }

    @Test
    public void cancellingTheProgressDialogStopsTheCommand() throws Exception {
        File counter = new File(RuntimeEnvironment.getApplication().getFilesDir(), "counter");
        // An endless loop that writes a rising count to the file every 0.1 s until it is stopped.
        save("i=0; while :; do i=$((i+1)); echo $i > " + counter + "; sleep 0.1; done", "", true);
        ShowShortcuts activity = TestSupport.start();
        TestSupport.row(activity, 0).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Waiting for the file ensures the loop is really running before the cancel.
        TestSupport.waitFor(counter::exists);

        progress.cancel();
        TestSupport.idle();
        Thread.sleep(500);
        // Read half a second after the cancel and compared with a read half a second later. A loop
        // still running would have advanced the count by about five.
        String stopped = new String(Files.readAllBytes(counter.toPath()));
        Thread.sleep(500);
        TestSupport.idle();

        assertEquals(stopped, new String(Files.readAllBytes(counter.toPath())));
        assertFalse(progress.isShowing());
        // The cancelled run never opens the output dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.output));
    }
}
