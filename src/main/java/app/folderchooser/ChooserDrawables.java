/*
 * Integer resource ids that FolderAdapter passes to setImageResource for the up-arrow, folder and
 * file icons, each in a white and a black variant.
 */
package app.folderchooser;

public final class ChooserDrawables {
    /**
     * White variants are picked when the theme is DARK, black ones otherwise, including before any
     * theme is set.
     */
    public static final int lib_folderchooser_arrow_up_black = 2131165295;
    public static final int lib_folderchooser_arrow_up_white = 2131165296;
    public static final int lib_folderchooser_ic_file_black = 2131165297;
    public static final int lib_folderchooser_ic_file_white = 2131165298;
    public static final int lib_folderchooser_ic_folder_black = 2131165299;
    public static final int lib_folderchooser_ic_folder_white = 2131165300;
    public static final int lib_mdialog_button_bg = 2131165301;
    public static final int lib_mdialog_button_bg_dark = 2131165302;
    public static final int lib_mdialog_button_bg_dark_default = 2131165303;
    public static final int lib_mdialog_button_bg_dark_hover = 2131165304;
    public static final int lib_mdialog_button_bg_default = 2131165305;
    public static final int lib_mdialog_button_bg_hover = 2131165306;
}
