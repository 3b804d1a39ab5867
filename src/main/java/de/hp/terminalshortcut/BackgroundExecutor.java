/*
 * Runs saved shortcuts in the background when started with a shortcut index, each on its own
 * thread, and keeps the service in the foreground with one notification per run. onStartCommand
 * loads the shortcut; executeShortcut first refreshes the launcher's dynamic shortcuts, then
 * starts a thread that claims or queues for the foreground slot, runs the command synchronously
 * and hands the slot on when it finishes. The foreground id and the map of queued runs are shared
 * by all threads and are only touched while holding the service's lock. The service stops itself
 * when the last run ends.
 */
package de.hp.terminalshortcut;

import app.shortcut.ShortcutBuilder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import de.hp.terminalshortcut.connection.CommandRunner;
import de.hp.terminalshortcut.model.Shortcut;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackgroundExecutor extends Service {
    private Context context = this;

    /**
     * Notification id to shortcut for runs that posted a plain notification and wait to take over
     * the foreground slot.
     */
    private HashMap<Integer, Shortcut> pendingNotifications = new HashMap<>();
    /**
     * Notification id of the run that holds the foreground slot; -1 means no run has claimed it
     * yet.
     */
    private int foregroundId = -1;
    private IconHelper iconHelper;
    private ShortcutDatabase database;

    /**
     * Builds the ongoing "executing" notification for one run; a tap opens ShowShortcuts.
     */
    private Notification buildNotification(Shortcut shortcut) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
            NotificationChannel notificationChannel = new NotificationChannel("executing_notification",
                    getString(R.string.channel_execution_name),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(false);
            notificationChannel.setDescription(getString(R.string.channel_execution_description));
            // Called on every build; each call registers the same channel id,
            // "executing_notification", which the builder below refers to.
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "executing_notification");
        Bitmap bitmap = iconHelper.findIconBitmap(context, shortcut.getIconId());
        // The icon bitmap is scaled to the platform's app icon size, so a large stored icon is
        // shrunk for the notification.
        int iconSize = (int)context.getResources().getDimension(android.R.dimen.app_icon_size);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, ShowShortcuts.class), 0)).
                setLargeIcon(Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false)).
                setAutoCancel(false).setContentTitle(shortcut.getName()).
                setContentText(getResources().getString(R.string.executing));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setColor(0xff2244aa);
        } else
            builder.setSmallIcon(R.drawable.ic_launcher);
        Notification notification = builder.build();
        // Assigns rather than ORs, so this replaces any flags set by build() and leaves only the
        // ongoing flag.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    /**
     * Must be called while holding the service lock. The first entry in HashMap iteration order is
     * chosen, so queued runs are not promoted in start order.
     */
    private void promoteNextToForeground() {
        if (pendingNotifications.isEmpty())
            return;

        Map.Entry<Integer, Shortcut> entry = pendingNotifications.entrySet().iterator().next();
        Integer id = entry.getKey();
        Shortcut shortcut = entry.getValue();

        Notification notification = buildNotification(shortcut);
        foregroundId = id;
        // The id equals the queued run's existing notification id, so startForeground replaces
        // that plain notification instead of adding a second one.
        startForeground(foregroundId, notification);
    }

    private void executeShortcut(Shortcut shortcut, HashMap<String, String> variables) {
        updateDynamicShortcuts(shortcut);
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The uptime in milliseconds, cast to int, serves as this run's notification id
                // and map key.
                int currentId = (int)SystemClock.uptimeMillis();
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = buildNotification(shortcut);
                // The first run claims the foreground slot. Later runs get a plain notification
                // and are queued. All runs lock the service, which holds the map and the slot.
                synchronized (BackgroundExecutor.this) {
                    if(foregroundId == -1) {
                        foregroundId = currentId;
                        startForeground(foregroundId, notification);
                    } else {
                        notificationManager.notify(currentId, notification);
                        pendingNotifications.put(currentId, shortcut);
                    }
                }
                // Blocks this worker thread until the command finishes, so the second lock block
                // runs only after completion.
                new CommandRunner(context, null, shortcut, false, variables, database).runSync();
                // Removes this run before promoting so it cannot promote itself. It cancels its
                // own notification afterwards. The first foreground run is not in the map, so the
                // service stops only when the map is empty and this run still holds the
                // foreground slot after promoting: then no other run is left.
                synchronized (BackgroundExecutor.this) {
                    pendingNotifications.remove(currentId);
                    if(currentId == foregroundId)
                        promoteNextToForeground();
                    notificationManager.cancel(currentId);
                    if(pendingNotifications.isEmpty() && currentId == foregroundId)
                        stopSelf();
                }
            }
        };
        thread.start();
    }

    /**
     * Launcher shortcut ids are "command" plus the index, so one saved shortcut always maps to the
     * same launcher entry.
     */
    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private ShortcutInfo buildShortcutInfo(Shortcut shortcut) {
        // Create a launch intent
        ShortcutBuilder shortcutBuilder = new ShortcutBuilder(context, ShowShortcuts.class);
        shortcutBuilder.putIntExtra("SHORTCUT_ID", shortcut.getIndex());
        shortcutBuilder.putBooleanExtra("IN_BACKGROUND", true);

        // Store the shortcut id in the extras so it can be read back later
        PersistableBundle extras = new PersistableBundle();
        extras.putInt("SHORTCUT_ID", shortcut.getIndex());

        return new ShortcutInfo.Builder(this, "command" + shortcut.getIndex())
                .setShortLabel(shortcut.getName())
                .setIcon(Icon.createWithBitmap(iconHelper.findIconBitmap(context, shortcut.getIconId())))
                .setIntent(shortcutBuilder.getIntent())
                .setExtras(extras)
                .build();
    }

    /**
     * Rebuilds the dynamic shortcut list with the shortcut just run first, followed by up to two
     * earlier ones in their existing order. For example, with [A, B, C] present, running D gives
     * [D, A, B], and running B gives [B, A, C].
     */
    private void updateDynamicShortcuts(Shortcut shortcut) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            return;

        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        if(shortcutManager == null)
            return;

        // Add a new shortcut
        List<ShortcutInfo> shortcuts = shortcutManager.getDynamicShortcuts();
        List<ShortcutInfo> dynamicShortcuts = new ArrayList<>();
        dynamicShortcuts.add(buildShortcutInfo(shortcut));

        for(ShortcutInfo o : shortcuts) {
            // Entries without extras carry no index and are dropped.
            if(o.getExtras() == null)
                continue;

            int id = o.getExtras().getInt("SHORTCUT_ID", -1);
            // Skips the old entry for the current shortcut, since it is already at the front.
            if(id == shortcut.getIndex())
                continue;

            // A shortcut deleted since its run is left out.
            Shortcut earlier = database.getShortcut(id);
            if(earlier == null)
                continue;

            dynamicShortcuts.add(buildShortcutInfo(earlier));
            // Caps the list at three entries, counting the new one.
            if(dynamicShortcuts.size() == 3)
                break;
        }

        shortcutManager.setDynamicShortcuts(dynamicShortcuts);
    }

    /**
     * Returning null means the service cannot be bound; it is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an index are ignored and do nothing.
        if(intent.getIntExtra("SHORTCUT_ID", -1) == -1)
            return START_NOT_STICKY;

        database = new ShortcutDatabase(this);
        iconHelper = new IconHelper(null, getBaseContext());
        context = this;

        // The same index is read again to load the shortcut; a missing shortcut ends the call
        // without running anything.
        Shortcut shortcut = database.getShortcut(intent.getIntExtra("SHORTCUT_ID", -1));
        database.close();
        if(shortcut == null)
            return START_NOT_STICKY;

        // VARIABLES is cast unchecked to a string map, which is then passed to CommandRunner.
        executeShortcut(shortcut, (HashMap<String, String>)intent.getSerializableExtra("VARIABLES"));
        return START_NOT_STICKY;
    }
}
