/*
 * Builds the list screen in code and sends every change through ShortcutDatabase, followed by
 * refresh to reload the adapter. A run passes from run (optional confirm question) to askVariables
 * (one prompt per missing variable, re-entered from each OK) to start. start either hands the
 * shortcut to BackgroundExecutor or runs a CommandRunner behind a cancelable progress dialog.
 * ShortcutHelper is initialised with the launch intent before anything asks it whether this start
 * is a home-screen launch or a launcher request.
 */
package de.hp.terminalshortcut;

import app.folderchooser.FolderChooser;
import app.shortcut.ShortcutHelper;

import org.apache.commons.io.IOUtils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import de.hp.terminalshortcut.connection.CommandRunner;
import de.hp.terminalshortcut.model.Shortcut;
import de.hp.terminalshortcut.settings.SettingsDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

/**
 * The list of saved shortcuts. A tap runs one, a long press offers edit, delete and "add to home
 * screen". Started from a home-screen shortcut it runs that shortcut; started for the launcher's
 * shortcut request, a tap creates the home-screen shortcut instead.
 */
public class ShowShortcuts extends AppCompatActivity {
    /**
     * The one database handle for every read and write here; the adapter never holds more than the
     * last refresh copied out of it.
     */
    private ShortcutDatabase database;
    /**
     * Shared by the adapter for row icons and by ShortcutLaunchDialog when a home-screen shortcut
     * is made.
     */
    private IconHelper iconHelper;
    private ShortcutAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes first because the tap listener, the launch check below and start all query
        // ShortcutHelper about this intent.
        ShortcutHelper.init(getIntent());
        database = new ShortcutDatabase(this);
        iconHelper = new IconHelper(this);
        adapter = new ShortcutAdapter(iconHelper);

        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // A drop stores the row's new position as the shortcut's priority and writes it at once.
        adapter.enableDrag(list, (shortcut, position) -> {
            shortcut.setPriority(position);
            database.updateShortcut(shortcut);
        });
        adapter.setItemListener(shortcut -> {
            if (ShortcutHelper.isCreateShortcut())
                ShortcutLaunchDialog.createHomeShortcut(shortcut, this, iconHelper);
            else
                run(shortcut, false);
        });
        // A long press goes to showActions; a plain tap goes to the item listener above.
        adapter.setSelectListener(this::showActions);
        setContentView(list);
        // The list is filled before the launch check, so it is on screen whether or not the
        // launched shortcut runs.
        refresh();

        // A shortcut deleted since the home-screen shortcut was made leaves the list shown.
        if (ShortcutHelper.isShortcutLaunch()) {
            // Without the extra the id is -1; that or any id without a row gives null, for example
            // 99 in HomeShortcutTest.
            Shortcut shortcut = database.getShortcut(ShortcutHelper.getIntExtra("SHORTCUT_ID", -1));
            if (shortcut != null)
                run(shortcut, true);
        }
    }

    /**
     * Replaces all rows with the current database content, so rows never keep an edited or deleted
     * copy.
     */
    private void refresh() {
        adapter.replaceAll(database.getAllShortcuts());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.new_local:
            // Type 2 is a local command and type 1, below, an SSH one, as the "SSH: " rows in the
            // tests show. Both start empty and reach the database only when the editor is saved.
            edit(new Shortcut("", "", (byte) 2), true);
            return true;
        case R.id.new_ssh:
            edit(new Shortcut("", "", (byte) 1), true);
            return true;
        case R.id.reorder:
            // Each press flips the drag handles; dragging itself was wired once in onCreate.
            adapter.setDragHandleVisible(!adapter.isDragHandleVisible());
            return true;
        case R.id.export_shortcuts:
            // exportShortcuts builds the export text and saveOutput lets the user name the file it
            // is written to.
            CommandRunner.saveOutput(this, database.exportShortcuts());
            return true;
        case R.id.import_shortcuts:
            importShortcuts();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    private void showActions(Shortcut shortcut) {
        new AlertDialog.Builder(this)
                .setTitle(shortcut.getName())
                .setItems(R.array.shortcut_actions, (dialog, which) -> {
                    // Matched by index against R.array.shortcut_actions: 0 edits, 1 deletes, and
                    // any other index makes the home-screen shortcut, so the array order must stay
                    // in step.
                    if (which == 0) {
                        edit(shortcut, false);
                    } else if (which == 1) {
                        database.deleteShortcut(shortcut);
                        refresh();
                    } else {
                        ShortcutLaunchDialog.createHomeShortcut(shortcut, this, iconHelper);
                    }
                })
                .show();
    }

    /**
     * The editor works on a clone, so cancelling leaves the shortcut as it was.
     */
    private void edit(Shortcut shortcut, boolean isNew) {
        SettingsDialog dialog = new SettingsDialog();
        dialog.setInitListener(() -> dialog.bindShortcut(shortcut.clone()));
        dialog.setCancelListener(dialog::dismiss);
        // save() runs before getShortcut() is read. The result is inserted when isNew and updated
        // otherwise, then the dialog closes and the list reloads.
        dialog.setSaveListener(() -> {
            dialog.save();
            if (isNew)
                database.insertShortcut(dialog.getShortcut());
            else
                database.updateShortcut(dialog.getShortcut());
            dialog.dismiss();
            refresh();
        });
        dialog.show(getSupportFragmentManager(), "settings");
    }

    /**
     * Asks the confirm question when the shortcut wants it, then the variables, then runs it.
     * finishWhenDone is true for a launch from a home-screen shortcut.
     */
    private void run(Shortcut shortcut, boolean finishWhenDone) {
        if (!shortcut.isConfirm()) {
            // A fresh map for every run, so answers from an earlier run are never reused.
            askVariables(shortcut, new HashMap<>(), finishWhenDone);
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.confirm_run, shortcut.getName()))
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> askVariables(shortcut, new HashMap<>(), finishWhenDone))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Asks for the first variable that has no value yet and comes back for the next one.
     */
    private void askVariables(Shortcut shortcut, HashMap<String, String> values, boolean finishWhenDone) {
        // Names are space-separated, so "FIRST SECOND" gives two prompts. Empty pieces, from "" or
        // double spaces, are skipped. A repeated name is asked once because its value is already
        // in the map.
        for (String name : shortcut.getVariables().split(" ")) {
            if (name.isEmpty() || values.containsKey(name))
                continue;
            EditText input = new EditText(this);
            new AlertDialog.Builder(this)
                    .setTitle(name)
                    .setView(input)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        values.put(name, input.getText().toString());
                        // Re-entering skips every answered name. With FIRST=one stored, the next
                        // call asks for SECOND, and the call after that finds none left and
                        // reaches start.
                        askVariables(shortcut, values, finishWhenDone);
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            // Only one prompt is open at a time; Cancel leaves the run unfinished and start is
            // never reached.
            return;
        }
        start(shortcut, values, finishWhenDone);
    }

    private void start(Shortcut shortcut, HashMap<String, String> variables, boolean finishWhenDone) {
        // Only a home-screen launch whose intent asked for the background goes to the service,
        // with the shortcut id and the answers. The activity finishes at once without waiting for
        // the result.
        if (finishWhenDone && ShortcutHelper.getBooleanExtra("IN_BACKGROUND", false)) {
            startService(new Intent(this, BackgroundExecutor.class)
                    .putExtra("SHORTCUT_ID", shortcut.getIndex())
                    .putExtra("VARIABLES", variables));
            ShortcutHelper.finishActivity(this);
            return;
        }
        CommandRunner runner = new CommandRunner(this, this, shortcut, finishWhenDone, variables, database);
        // Cancelling the progress dialog, by back or tapping outside, cancels the runner.
        ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.wait), true, true,
                dialog -> runner.cancel());
        // Set before start so the callback is in place when the run ends. runOnUiThread lets the
        // dismiss happen even when the callback comes from another thread.
        runner.setCallback(() -> runOnUiThread(progress::dismiss));
        runner.start();
    }

    /**
     * Replaces the saved shortcuts with those of an export file; a file that is not one changes
     * nothing.
     */
    private void importShortcuts() {
        // Browsing starts at the root of external storage.
        new FolderChooser(this, FolderChooser.Mode.CHOOSE_EXISTING_FILE, Environment.getExternalStorageDirectory())
                .setThemeRes(R.color.colorPrimary)
                .setTitleRes(R.string.import_shortcuts)
                .setTheme(FolderChooser.Theme.DARK)
                .setCallback(new FolderChooser.FolderCallback() {
                    @Override
                    public void onFolderSelected(File file) {
                        try (InputStream in = new FileInputStream(file)) {
                            // The whole file is parsed before deleteAll, so a file that fails to
                            // parse reaches the catch before any shortcut is removed.
                            List<Shortcut> shortcuts = database.importShortcuts(IOUtils.toString(in, StandardCharsets.UTF_8));
                            database.deleteAll();
                            for (Shortcut shortcut : shortcuts)
                                database.insertShortcut(shortcut);
                            refresh();
                        } catch (Exception e) {
                            // Any exception from reading or parsing ends here with one toast; the
                            // list is not refreshed.
                            Toast.makeText(ShowShortcuts.this, R.string.import_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .show();
    }
}
