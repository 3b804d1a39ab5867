/*
 * Feeds a ListView with the entries that FolderChooser hands over through setFiles, drawing each
 * as an icon and a name. A null entry marks the parent-directory row and is shown as ".." with an
 * up arrow. The theme is read each time a row is bound, so rows already drawn keep their icons
 * until they are redrawn.
 */
package app.folderchooser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * The adapter for the file chooser
 */
class FolderAdapter extends BaseAdapter {
    /**
     * Starts empty so getCount returns 0 before the first setFiles; a null array would make
     * getCount fail.
     */
    private File[] files = new File[0];
    private FolderChooser.Theme theme;
    private Context context;

    /**
     * Instantiates a new Folder adapter.
     *
     * @param context the context
     */
    public FolderAdapter(Context context) {
        this.context = context;
    }

    /**
     * Sets the theme used for the icons
     *
     * @param theme the theme
     */
    void setTheme(FolderChooser.Theme theme) {
        this.theme = theme;
    }

    /**
     * Sets files.
     *
     * @param files the files
     */
    void setFiles(File[] files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files.length;
    }

    @Override
    public File getItem(int i) {
        return files[i];
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // A recycled row keeps its old contents, so both branches below reset the icon and the
        // text.
        if (convertView == null)
            convertView = View.inflate(context, ChooserLayouts.lib_folderchooser_item, null);
        ImageView icon = convertView.findViewById(ChooserIds.lib_folder_chooser_list_icon);
        TextView text = convertView.findViewById(ChooserIds.lib_folder_chooser_list_title);
        if (files[i] == null) {
            icon.setImageResource(theme == FolderChooser.Theme.DARK ? ChooserDrawables.lib_folderchooser_arrow_up_white : ChooserDrawables.lib_folderchooser_arrow_up_black);
            text.setText("..");
            return convertView;
        }
        // Directories get the folder icon and every other entry the file icon.
        icon.setImageResource(theme == FolderChooser.Theme.DARK ? files[i].isDirectory() ? ChooserDrawables.lib_folderchooser_ic_folder_white : ChooserDrawables.lib_folderchooser_ic_file_white : files[i].isDirectory() ? ChooserDrawables.lib_folderchooser_ic_folder_black : ChooserDrawables.lib_folderchooser_ic_file_black);
        text.setText(files[i].getName());
        return convertView;
    }
}
