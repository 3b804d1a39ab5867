package app.folderchooser;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.MaterialDialogBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A Folder chooser able to choose any file or create new one form an entered name
 *
 * @see FolderCallback
 */
public class FolderChooser implements AdapterView.OnItemClickListener {
    /**
     * Zero until setTitleRes is called; it is passed unchanged to the dialog's setTitle.
     */
    private int titleRes = 0;
    private int themeRes = 0;
    private String initialName = "";
    private String extension = "";
    private Mode mode;
    private Theme theme = Theme.LIGHT;
    private MaterialDialogBuilder dialog;
    private Context context;
    private ListView listView;
    private EditText editText;
    private FolderAdapter adapter;
    private File currentDir;
    private TextView pathView;
    private FolderCallback callback;
    private DialogInterface.OnCancelListener cancelListener;

    /**
     * Instantiates a new Folder chooser.
     *
     * @param context  the context to show the dialog on
     * @param mode     the mode of operation
     * @param startDir The directory on which the dialog opens up.
     *                 If it's a {@link File} pointing to a file, the file's name will be autofilled into the edittext.
     */
    public FolderChooser(Context context, Mode mode, File startDir) {
        this.context = context;
        adapter = new FolderAdapter(context);
        currentDir = startDir;
        this.mode = mode;
        // A start path that is not a directory (a file or a path that does not exist) opens the
        // dialog on its parent and puts the file's name in the edit text.
        if (!currentDir.isDirectory()) {
            initialName = currentDir.getName();
            currentDir = currentDir.getParentFile();
        }
    }

    /**
     * Instantiates a new Folder chooser.
     *
     * @param context  the context to show the dialog on
     * @param mode     the mode of operation
     * @param startDir The directory (path) on which the dialog opens up
     */
    public FolderChooser(Context context, Mode mode, String startDir) {
        this(context, mode, new File(startDir));
    }

    /**
     * Needs pathView and listView, which are only assigned in show(), so this must not run before
     * show().
     */
    private void refreshList() {
        pathView.setText(currentDir.getAbsolutePath());
        File[] files = currentDir.listFiles();
        // listFiles returns null for an unreadable directory or an I/O error; the list then holds
        // only the up entry, so the user can still leave.
        if (files == null) {
            //The null means up
            adapter.setFiles(new File[]{null});
            return;
        }
        //sort files, directories first
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File file, File t1) {
                if (file.isDirectory() && t1.isFile())
                    return -1;
                if (t1.isDirectory() && file.isFile())
                    return 1;
                return file.getName().compareToIgnoreCase(t1.getName());
            }
        });
        // The regex matches only an empty path or exactly "/", so the root gets no up entry even
        // though it was reached by navigation.
        if (currentDir.getParentFile() != null && !currentDir.getAbsolutePath().matches("(|/)")) {
            File[] filesWithUp = new File[files.length + 1];
            //Add a dummy directory (null) for the folder up navigation
            filesWithUp[0] = null;
            System.arraycopy(files, 0, filesWithUp, 1, files.length);
            adapter.setFiles(filesWithUp);
        } else {
            adapter.setFiles(files);
        }
        // Scrolls back to the top after every change of directory.
        listView.setSelectionAfterHeaderView();
    }

    /**
     * Sets the theme resource to use for the dialog
     *
     * @param themeRes the theme for the dialog.
     */
    public FolderChooser setThemeRes(int themeRes) {
        this.themeRes = themeRes;
        return this;
    }

    /**
     * Sets a callback for when a folder is chosen
     *
     * @param callback the callback to invoke then
     */
    public FolderChooser setCallback(FolderCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Sets a theme for the dialog
     *
     * @param theme the theme
     */
    public FolderChooser setTheme(Theme theme) {
        adapter.setTheme(theme);
        this.theme = theme;
        return this;
    }

    /**
     * The file extension required to choose a file or to create a new one.
     *
     * @param extension the extension, for example .txt
     *                  or starting with a dot included.
     */
    @SuppressWarnings("WeakerAccess")
    public FolderChooser setExtension(String extension) {
        this.extension = extension;
        return this;
    }

    /**
     * Displays the dialog. Note that the callback should be set with <br/>{@link FolderChooser#setCallback}.
     * You may also set the theme
     * and the extension of the folder
     */
    public void show() {
        if (theme == Theme.DARK)
            dialog = new MaterialDialogBuilder(context, themeRes, MaterialDialogBuilder.Theme.DARK);
        else
            dialog = new MaterialDialogBuilder(context, themeRes, MaterialDialogBuilder.Theme.LIGHT);

        dialog.setView(ChooserLayouts.lib_folderchooser_dialog);
        dialog.setTitle(titleRes);
        // Buttons do not dismiss the dialog themselves, so a failed check leaves it open; every
        // success path calls dismiss explicitly.
        dialog.setDismissOnNegative(false);
        dialog.setDismissOnPositive(false);
        dialog.setCancelable(false);
        dialog.setOnCancelListener(cancelListener);
        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(cancelListener != null) {
                    // The listener receives null rather than a dialog, so it must not use its
                    // argument.
                    cancelListener.onCancel(null);
                }
                dialog.dismiss();
            }
        });
        // Only new-file mode gets an OK button; in existing-file mode a choice is made by tapping
        // a file.
        if (mode == Mode.CHOOSE_NEW_FILE) {
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The extension check runs before the empty check, so with a non-empty
                    // extension an empty name shows the extension toast.
                    if (!editText.getText().toString().endsWith(extension)) {
                        Toast.makeText(context, context.getResources().getString(ChooserStrings.lib_folderchooser_extension_required, extension), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (editText.getText().toString().equals("")) {
                        return;
                    }
                    File finalFile = new File(currentDir, editText.getText().toString());
                    // Here the callback must be set, unlike in onItemClick. An existing file needs
                    // confirmation and is passed on as it is, not recreated.
                    if (finalFile.exists()) {
                        // This local shadows the field, so the main dialog must be reached as
                        // FolderChooser.this.dialog.
                        MaterialDialogBuilder dialog;
                        if (theme == Theme.DARK)
                            dialog = new MaterialDialogBuilder(context, themeRes, MaterialDialogBuilder.Theme.DARK);
                        else
                            dialog = new MaterialDialogBuilder(context, themeRes, MaterialDialogBuilder.Theme.LIGHT);
                        dialog.setMessage(ChooserStrings.lib_folderchooser_override);
                        // Cancel closes only the confirmation; the chooser stays open on the same
                        // directory.
                        dialog.setNegativeButton(android.R.string.cancel, null);
                        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                callback.onFolderSelected(finalFile);
                                FolderChooser.this.dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } else {
                        try {
                            // createNewFile returns false if the file appeared in the meantime;
                            // that case and an IOException both end in the error toast below.
                            if (finalFile.createNewFile()) {
                                callback.onFolderSelected(finalFile);
                                FolderChooser.this.dialog.dismiss();
                                return;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(context, ChooserStrings.lib_folderchooser_error_creating_file, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        // Views are looked up only after show(). The button handlers read editText only when
        // clicked, so it is already set by then.
        dialog.show();
        listView = (ListView) dialog.findViewInContent(ChooserIds.lib_folder_chooser_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        editText = (EditText) dialog.findViewInContent(ChooserIds.lib_folder_chooser_edittext);
        editText.setText(initialName);
        pathView = (TextView) dialog.findViewInContent(ChooserIds.lib_folder_chooser_path);
        if (mode == Mode.CHOOSE_EXISTING_FILE)
            editText.setVisibility(View.GONE);
        // Runs last because it writes to pathView and listView.
        refreshList();
    }

    /**
     * Sets the title resource to set the title of the dialog to
     *
     * @param titleRes the title res
     */
    public FolderChooser setTitleRes(int titleRes) {
        this.titleRes = titleRes;
        return this;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        File f = adapter.getItem(i);
        // A null item is the up entry added by refreshList.
        if (f == null) {
            if (currentDir.getParentFile() == null) {
                return;
            }
            currentDir = currentDir.getParentFile();
            refreshList();
            return;
        }
        if (f.isDirectory()) {
            currentDir = f;
            refreshList();
        } else if (mode == Mode.CHOOSE_EXISTING_FILE) {
            // The extension is compared against the end of the full path, not just the name.
            if (f.getAbsolutePath().endsWith(extension)) {
                // Unlike new-file mode, a missing callback is allowed here; the dialog still
                // closes.
                if (callback != null)
                    callback.onFolderSelected(f);
                dialog.dismiss();
            } else {
                Toast.makeText(context, context.getResources().getString(ChooserStrings.lib_folderchooser_extension_required, extension), Toast.LENGTH_LONG).show();
            }
        } else {
            // In new-file mode, tapping a file only copies its name into the edit text, so it can
            // be picked for overwriting.
            editText.setText(f.getName());
        }
    }

    /**
     * Callback invoked when a file is chosen.
     */
    public abstract static class FolderCallback {
        /**
         * On folder selected.
         *
         * @param folder the folder selected
         */
        public abstract void onFolderSelected(File folder);
    }

    /**
     * Mode of operation of the dialog
     */
    public enum Mode {
        /**
         * Choose existing file.
         * Does only allow choosing existing files. Those selected will be passed to the callback
         */
        CHOOSE_EXISTING_FILE,
        /**
         * Choose new file.
         * Allows entering a file name; the file is created if it doesn't exist
         * and passed to the callback
         */
        CHOOSE_NEW_FILE
    }

    /**
     * The available themes
     */
    public enum Theme {
        LIGHT,
        DARK
    }
}
