/*
 * String resource ids for chooser messages; the extension-required text takes the extension as a
 * format argument.
 */
package app.folderchooser;

public final class ChooserStrings {
    public static final int lib_folderchooser_error_creating_file = 2131624026;
    public static final int lib_folderchooser_extension_required = 2131624027;
    public static final int lib_folderchooser_filename = 2131624028;
    public static final int lib_folderchooser_override = 2131624029;
}
