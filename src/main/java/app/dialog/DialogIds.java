/*
 * Constant view ids that MaterialDialogBuilder uses to find the title, message, two buttons,
 * content container and scroll wrapper in its inflated layout.
 */
package app.dialog;

public final class DialogIds {
   public static final int lib_mdialog_button1 = 2131230822;
   public static final int lib_mdialog_button2 = 2131230823;
   public static final int lib_mdialog_content_view = 2131230824;
   public static final int lib_mdialog_message = 2131230825;
   public static final int lib_mdialog_scroll_wrapper = 2131230826;
   public static final int lib_mdialog_title = 2131230827;
}
