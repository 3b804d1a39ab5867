/*
 * Layout resource ids for the light and dark dialog variants.
 */
package app.dialog;

public final class DialogLayouts {
   public static final int lib_mdialog_layout = 2131427376;
   public static final int lib_mdialog_layout_dark = 2131427377;
}
