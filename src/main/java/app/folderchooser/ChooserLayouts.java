/*
 * Layout ids: the dialog body given to setView and the list row that FolderAdapter inflates.
 */
package app.folderchooser;

public final class ChooserLayouts {
    public static final int lib_folderchooser_dialog = 2131427374;
    public static final int lib_folderchooser_item = 2131427375;
    public static final int lib_mdialog_layout = 2131427376;
    public static final int lib_mdialog_layout_dark = 2131427377;
}
