/*
 * View id constants looked up with findViewById: the row icon and title inside each list item, and
 * the list, name field and path label in the dialog content.
 */
package app.folderchooser;

public final class ChooserIds {
    public static final int lib_folder_chooser_edittext = 2131230817;
    public static final int lib_folder_chooser_list = 2131230818;
    /**
     * Looked up inside each inflated or recycled row view, so the item layout must contain them.
     */
    public static final int lib_folder_chooser_list_icon = 2131230819;
    public static final int lib_folder_chooser_list_title = 2131230820;
    public static final int lib_folder_chooser_path = 2131230821;
    public static final int lib_mdialog_button1 = 2131230822;
    public static final int lib_mdialog_button2 = 2131230823;
    public static final int lib_mdialog_content_view = 2131230824;
    public static final int lib_mdialog_message = 2131230825;
    public static final int lib_mdialog_scroll_wrapper = 2131230826;
    public static final int lib_mdialog_title = 2131230827;
}
