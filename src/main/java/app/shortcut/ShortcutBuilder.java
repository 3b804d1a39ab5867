package app.shortcut;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;

/**
 * Builder to create a shortcut
 * after creation the createShortcut method needs to be called.
 */
@SuppressWarnings("unused")
public class ShortcutBuilder {
    private final Intent intent;
    private final Context context;
    /**
     * A single space, never empty, because the label given to ShortcutInfoCompat must not be
     * empty; setName keeps the same rule.
     */
    private String name = " ";
    private Bitmap icon = null;
    /**
     * -1 means no resource icon; buildShortcutInfo requires this or a bitmap.
     */
    private int iconResId = -1;

    /**
     * Instantiates a new ShortcutBuilder.
     *
     * @param context  the context
     * @param activity the activity to be launched
     */
    public ShortcutBuilder(Context context, Class activity) {
        this.context = context;
        this.intent = new Intent(context, activity);
        // The shortcut starts the activity as a new, cleared task that stays out of recents and
        // history.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // ShortcutHelper.isShortcut recognises launches by this action.
        intent.setAction("shortcut");
    }

    private void pinShortcut() {
        Intent pinnedShortcutCallbackIntent = new Intent(Intent.ACTION_MAIN);
        pinnedShortcutCallbackIntent.addCategory(Intent.CATEGORY_HOME);
        // After a successful pin, the home screen is brought to the front.
        pinnedShortcutCallbackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0.
        PendingIntent successCallback = PendingIntent.getActivity(context, /* request code */ 0,
                pinnedShortcutCallbackIntent, /* flags */ PendingIntent.FLAG_CANCEL_CURRENT);
        ShortcutManagerCompat.requestPinShortcut(context,
                buildShortcutInfo(),
                successCallback.getIntentSender());
    }

    private void finishWithResult(Activity activity) {
        Intent shortcutIntent = ShortcutManagerCompat.createShortcutResultIntent(context, buildShortcutInfo());
        // The result intent also carries the older shortcut extras; the icon extra is null when
        // only a resource icon was set.
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, this.intent);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        activity.setResult(Activity.RESULT_OK, shortcutIntent);
        activity.finish();
    }

    private ShortcutInfoCompat buildShortcutInfo() {
        // Throws unless setIcon was called or a resource icon id is set.
        if(icon == null && iconResId == -1) {
            throw new IllegalStateException("Needs call to setIcon before calling create()");
        }
        // The id is the current time in milliseconds, so each build gets a new id; two builds in
        // the same millisecond share one.
        String id = String.valueOf(System.currentTimeMillis());
        ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, id)
                .setShortLabel(name)
                .setLongLabel(name)
                .setIntent(intent);
        // A bitmap icon takes priority over a resource id.
        builder.setIcon(icon != null ? IconCompat.createWithBitmap(icon) : IconCompat.createWithResource(context, iconResId));
        return builder.build();
    }

    /**
     * Gets the intent launched by the shortcut
     * @return the intent
     */
    public Intent getIntent() {
        return intent;
    }

    /**
     * Call this to create the shortcut.
     * Returns the shortcut as result if another app requested it, otherwise requests pinning it.
     * @param activity the activity that is finished with the result when the shortcut was requested by another app
     */
    public void createShortcut(Activity activity) {
        // After either path the result is marked as sent, so isCreateShortcut turns false and a
        // second call pins instead of returning a result.
        if (ShortcutHelper.isCreateShortcut()) {
            finishWithResult(activity);
        } else {
            pinShortcut();
        }
        ShortcutHelper.markResultSent();
    }

    /**
     * Sets the shortcut icon, scaled to the launcher icon size
     * @param icon icon for the shortcut
     */
    public void setIcon(Bitmap icon) {
        // app_icon_size is in pixels and is truncated to an int. The bitmap is forced to a square
        // without filtering, so the aspect ratio is not kept.
        int targetSize = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
        this.icon = Bitmap.createScaledBitmap(icon, targetSize, targetSize, false);
    }

    public void setName(String name) {
        this.name = name;
        if(this.name.equals("")) {
            this.name = " ";
        }
    }

    public void putIntExtra(String key, int extra) {
        intent.putExtra(key, extra);
    }

    public void putBooleanExtra(String key, boolean extra) {
        intent.putExtra(key, extra);
    }

}
