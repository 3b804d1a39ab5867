/*
 * Asks the user whether a new home-screen shortcut should run in the background, then creates it.
 * The ShortcutBuilder is set up once with the ShowShortcuts target, the SHORTCUT_ID extra, the
 * icon and the name. Each button only adds the IN_BACKGROUND flag before calling createShortcut.
 */
package de.hp.terminalshortcut;

import app.shortcut.ShortcutBuilder;

import android.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import de.hp.terminalshortcut.model.Shortcut;

public class ShortcutLaunchDialog {


    public static void createHomeShortcut(final Shortcut shortcut, final AppCompatActivity activity, IconHelper iconHelper) {
        final ShortcutBuilder shortcutBuilder = new ShortcutBuilder(activity, ShowShortcuts.class);
        shortcutBuilder.putIntExtra("SHORTCUT_ID", shortcut.getIndex());
        shortcutBuilder.setIcon(iconHelper.findIconBitmap(activity, shortcut.getIconId()));
        shortcutBuilder.setName(shortcut.getName());
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);

        dlgAlert.setMessage(R.string.background_message);
        // The dialog can't be cancelled, so the shortcut is created only after one of the two
        // buttons is pressed.
        dlgAlert.setCancelable(false);

        dlgAlert.setPositiveButton(R.string.background, (dialog, which) -> {
            shortcutBuilder.putBooleanExtra("IN_BACKGROUND", true);
            shortcutBuilder.createShortcut(activity);
        });

        dlgAlert.setNegativeButton(R.string.foreground, (dialog, which) -> {
            shortcutBuilder.putBooleanExtra("IN_BACKGROUND", false);
            shortcutBuilder.createShortcut(activity);
        });

        dlgAlert.create().show();
    }
}
