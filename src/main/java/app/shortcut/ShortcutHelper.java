package app.shortcut;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/**
 * Provides methods to create Shortcuts.
 * To implement a shortcut the following steps are needed:
 * <ol>
 * <li>Set your launch intent action to "shortcut"</li>
 * <li>In onCreate or wherever your launch intent is defined, call {@link ShortcutHelper#init(Intent)}</li>
 * <li>Call the appropriate code for the {@link ShortcutHelper#isCreateShortcut()}/{@link ShortcutHelper#isShortcutAndNormal()}/{@link ShortcutHelper#isShortcutLaunch()} methods</li>
 * <li>The shortcut's parameters can be read with {@link ShortcutHelper#getIntExtra(String, int)} and {@link ShortcutHelper#getBooleanExtra(String, boolean)} after calling init</li>
 * </ol>
 */
@SuppressWarnings("unused")
public class ShortcutHelper {
    /**
     * The Launcher shortcut filter.
     */
    private static Converter<Intent, Boolean> shortcutFilter = null;
    /**
     * Static, so one launch state is shared by the whole process. init must run before any getter,
     * or launchIntent is null.
     */
    private static Intent launchIntent = null;
    /**
     * Computed once in init; markNotShortcut can later set it to true but nothing here sets it
     * back to false.
     */
    private static boolean notShortcut = true;
    private static boolean resultSent = false;

    /**
     * Gets shortcut extra int.
     *
     * @param key    the key
     * @param defVal the def val
     * @return the shortcut extra int
     */
    public static int getIntExtra(String key, int defVal) {
        return launchIntent.getIntExtra(key, defVal);
    }

    /**
     * Sets a shortcut filter. If the filter returns true, the launch intent is treated as a shortcut
     *
     * @param filter the filter
     */
    public static void setShortcutFilter(Converter<Intent, Boolean> filter) {
        ShortcutHelper.shortcutFilter = filter;
    }

    /**
     * Finishes the activity and removes it from the tasks
     *
     * @param activity the activity
     */
    public static void finishActivity(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            activity.finishAndRemoveTask();
        else
            activity.finish();
    }

    /**
     * Call this method as soon as possible in your app.
     *
     * @param launchIntent the intent by which your activity was started
     */
    public static void init(Intent launchIntent) {
        ShortcutHelper.launchIntent = launchIntent;
        // A new launch may return a shortcut result again.
        resultSent = false;
        notShortcut = !isShortcut();
    }

    private static boolean isShortcut() {
        // The filter can only force a shortcut; when it returns false, the action check below
        // still applies.
        if (shortcutFilter != null && shortcutFilter.apply(ShortcutHelper.launchIntent)) {
            return true;
        }
        // A launch reopened from recents does not count as a shortcut, so isShortcutLaunch and
        // isShortcutAndNormal both return false for it.
        return "shortcut".equals(launchIntent.getAction())
                && (launchIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0;
    }

    /**
     * Gets shortcut extra boolean.
     *
     * @param key    the key
     * @param defVal the def val
     * @return the shortcut extra boolean
     */
    public static boolean getBooleanExtra(String key, boolean defVal) {
        return launchIntent.getBooleanExtra(key, defVal);
    }

    protected static void markResultSent() {
        ShortcutHelper.resultSent = true;
    }

    /**
     * Marks the current launch as a normal one, so that for a shortcut intent
     * isShortcutLaunch() returns false and isShortcutAndNormal() returns true.
     */
    @SuppressWarnings("WeakerAccess")
    public static void markNotShortcut() {
        ShortcutHelper.notShortcut = true;
    }

    /**
     * Checks if the activity was started by other apps requesting a shortcut
     *
     * @return the boolean
     */
    public static boolean isCreateShortcut() {
        // resultSent stops a second result for the same launch; init resets it.
        return Intent.ACTION_CREATE_SHORTCUT.equals(launchIntent.getAction()) && !resultSent;
    }

    /**
     * Checks if the activity was launched from a shortcut
     *
     * @return true for a shortcut launch
     */
    public static boolean isShortcutLaunch() {
        // isShortcut is evaluated again on each call, so changing the filter after init changes
        // the answer here.
        return isShortcut() && !notShortcut;
    }

    /**
     * Checks if the activity was started with a shortcut intent that is marked as a normal launch
     *
     * @return the boolean
     */
    public static boolean isShortcutAndNormal() {
        return isShortcut() && notShortcut;
    }
}
