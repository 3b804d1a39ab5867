/*
 * Robolectric checks of the home-screen entry points: pinning from the long-press menu, answering
 * the launcher's create request, and starting from a shortcut intent in the foreground or
 * background. Background runs are carried out by building BackgroundExecutor by hand with the
 * intent the activity started. waitForResult then polls the notifications the service posts. Later
 * tests check that only existing shortcuts stay as dynamic shortcuts, and that the service stops
 * itself only after its last running command ends.
 */
package de.hp.terminalshortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.shortcut.ShortcutBuilder;
import de.hp.terminalshortcut.model.Shortcut;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeShortcutTest {
    private final Application application = RuntimeEnvironment.getApplication();

    /** The intent a home-screen shortcut opens, made the way ShortcutLaunchDialog makes it. */
    private Intent launchIntent(int id, boolean inBackground) {
        ShortcutBuilder builder = new ShortcutBuilder(application, ShowShortcuts.class);
        // The two extras ShowShortcuts reads through ShortcutHelper. SHORTCUT_ID picks the
        // shortcut, and IN_BACKGROUND chooses between the service and the foreground runner.
        builder.putIntExtra("SHORTCUT_ID", id);
        builder.putBooleanExtra("IN_BACKGROUND", inBackground);
        return builder.getIntent();
    }

    /** Launches the shortcut from a background home-screen shortcut and gives it to the service, as the system would. */
    private Service launchInBackground(Shortcut shortcut) {
        TestSupport.start(launchIntent(shortcut.getIndex(), true));
        // Robolectric only records a started service, so the intent is taken and given to a
        // service built here with start id 1.
        return Robolectric.buildService(BackgroundExecutor.class, shadowOf(application).getNextStartedService())
                .create().startCommand(0, 1).get();
    }

    /**
     * Waits until one notification has exactly this title and text. The result text includes the
     * command's trailing newline, e.g. "synced\n" for echo synced.
     */
    private void waitForResult(String title, String text) {
        NotificationManager notifications = application.getSystemService(NotificationManager.class);
        TestSupport.waitFor(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                title.equals(n.extras.getString(Notification.EXTRA_TITLE))
                        && text.equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())));
    }

    @Test
    public void addToHomeScreenPinsAShortcutThatOpensTheList() {
        Shortcut shortcut = TestSupport.save("Pin", "true", (byte) 2, 1);
        ShowShortcuts activity = TestSupport.start();

        // The long press opens the actions. Item 2 is the home-screen action, and the positive
        // button of the dialog that follows pins the shortcut.
        TestSupport.row(activity, 0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        List<ShortcutInfo> pinned = application.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        Intent intent = pinned.get(0).getIntent();
        assertEquals(ShowShortcuts.class.getName(), intent.getComponent().getClassName());
        assertEquals("shortcut", intent.getAction());
        assertEquals(shortcut.getIndex(), intent.getIntExtra("SHORTCUT_ID", -1));
        // The positive button made a background shortcut; the launcher request below takes the
        // negative button and gets IN_BACKGROUND false.
        assertTrue(intent.getBooleanExtra("IN_BACKGROUND", false));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void launcherRequestReturnsTheShortcutAsResult() {
        Shortcut shortcut = TestSupport.save("Request", "true", (byte) 2, 1);
        // This action makes a tap answer the launcher's request instead of running the shortcut.
        ShowShortcuts activity = TestSupport.start(new Intent(Intent.ACTION_CREATE_SHORTCUT));

        TestSupport.row(activity, 0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Request", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent intent = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(shortcut.getIndex(), intent.getIntExtra("SHORTCUT_ID", -1));
        assertFalse(intent.getBooleanExtra("IN_BACKGROUND", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void foregroundLaunchRunsTheShortcutAndFinishesWhenTheResultIsClosed() {
        Shortcut shortcut = TestSupport.save("Front", "echo in front", (byte) 2, 1);
        // A foreground launch runs at once with finishWhenDone true. The activity stays until the
        // output dialog's close button is pressed.
        ShowShortcuts activity = TestSupport.start(launchIntent(shortcut.getIndex(), false));

        AlertDialog output = RunShortcutTest.outputDialog();
        assertEquals("in front", RunShortcutTest.output(output));
        assertFalse(activity.isFinishing());
        output.findViewById(R.id.close).performClick();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void backgroundLaunchHandsTheShortcutToTheServiceWhichPostsItsOutput() {
        Shortcut shortcut = TestSupport.save("Back", "echo from the background", (byte) 2, 1);
        ShowShortcuts activity = TestSupport.start(launchIntent(shortcut.getIndex(), true));

        // The activity finishes as soon as the service is started, before any command has run.
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(BackgroundExecutor.class.getName(), started.getComponent().getClassName());
        assertEquals(shortcut.getIndex(), started.getIntExtra("SHORTCUT_ID", -1));
        // The shortcut has no variables, so the map the service receives is empty.
        assertEquals(new HashMap<String, String>(), started.getSerializableExtra("VARIABLES"));

        Service service = Robolectric.buildService(BackgroundExecutor.class, started).create().startCommand(0, 1).get();
        waitForResult("Back", "from the background\n");

        // While it runs, the service's foreground notification reads "Executing…". The run also
        // records a dynamic shortcut whose id is "command" plus the index.
        assertEquals("Executing…", shadowOf(service).getLastForegroundNotification().extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
        List<ShortcutInfo> dynamic = application.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals("command" + shortcut.getIndex(), dynamic.get(0).getId());
    }

    @Test
    public void launchOfADeletedShortcutShowsTheListAndRunsNothing() {
        TestSupport.save("Kept", "true", (byte) 2, 1);
        // 99 belongs to no saved shortcut.
        ShowShortcuts activity = TestSupport.start(launchIntent(99, false));

        assertFalse(activity.isFinishing());
        assertEquals(Collections.singletonList("Kept | true"), TestSupport.rows(activity));
        assertNull(ShadowDialog.getLatestDialog());

        // The service given the same missing id posts no notification at all.
        Robolectric.buildService(BackgroundExecutor.class, launchIntent(99, true)).create().startCommand(0, 1);
        assertTrue(shadowOf(application.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void backgroundRunAfterAnEarlierOneWasDeletedKeepsOnlyLivingShortcutsAsDynamic() {
        Shortcut old = TestSupport.save("Old sync", "echo synced", (byte) 2, 1);
        Shortcut fresh = TestSupport.save("Fresh sync", "echo fresh", (byte) 2, 2);
        launchInBackground(old);
        waitForResult("Old sync", "synced\n");

        ShowShortcuts activity = TestSupport.start();
        // Row 0 is the Old shortcut here, and action 1 deletes it before Fresh runs.
        TestSupport.row(activity, 0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        launchInBackground(fresh);
        waitForResult("Fresh sync", "fresh\n");

        List<ShortcutInfo> dynamic = application.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        // After Fresh runs, only Fresh is left as a dynamic shortcut, although Old had been added
        // by its earlier run.
        assertEquals(1, dynamic.size());
        assertEquals("command" + fresh.getIndex(), dynamic.get(0).getId());
    }

    @Test
    public void serviceStopsWhenTheLastRunEndsNotWhenAQueuedOneDoes() {
        Shortcut slow = TestSupport.save("Long job", "sleep 3; echo long done", (byte) 2, 1);
        Shortcut quick = TestSupport.save("Quick job", "echo quick done", (byte) 2, 2);
        // Waiting for the foreground notification means the 3 second job is running before the
        // quick one is queued.
        Service service = launchInBackground(slow);
        TestSupport.waitFor(() -> shadowOf(service).getLastForegroundNotification() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); // a later run gets another notification id

        TestSupport.start(launchIntent(quick.getIndex(), true));
        // Delivered to the same service instance with start id 2, as the system would for a second
        // start.
        service.onStartCommand(shadowOf(application).getNextStartedService(), 0, 2);
        waitForResult("Quick job", "quick done\n");
        NotificationManager notifications = application.getSystemService(NotificationManager.class);
        // With the quick result posted, exactly one "Executing…" notification, the long job's,
        // must remain, and the service must not have stopped yet.
        TestSupport.waitFor(() -> shadowOf(notifications).getAllNotifications().stream().filter(n ->
                "Executing…".equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())).count() == 1);
        assertFalse(shadowOf(service).isStoppedBySelf());

        waitForResult("Long job", "long done\n");
        // The service stops itself only once the long job has also finished.
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }
}
