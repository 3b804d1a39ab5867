/*
 * Resolves icon ids to bitmaps from the app's assets and shows toasts on the UI thread. On
 * construction it reads the raw icon_list resource into iconList, one three-field row per line.
 * findIconBitmap maps an id to the third field of its row, a file name, and loadIcon opens that
 * name under icons/ in the assets. Any failure along that path falls back to the flat_document.png
 * asset, and a null bitmap comes back only if that also fails. The static loaders need only a
 * Context, while the instance methods need the list built first.
 */
package de.hp.terminalshortcut;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class IconHelper {
    private final Activity activity;
    private final Context context;
    /**
     * Each row holds three strings from one icon_list line; index 0 is parsed as the icon id and
     * index 2 is used as the asset file name. It stays null when the constructor gets a null
     * context.
     */
    public List<String[]> iconList;

    public IconHelper(Activity activity) {
        this(activity, activity);
    }

    public IconHelper(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;

        if(context != null)
            iconList = readIconList(context);
    }

    public static Bitmap loadIcon(Context context, String filename) {
        // "--" is the no-icon marker, so it skips the named lookup and goes straight to the
        // default icon.
        if(!filename.equals("--")) {
            try {
                AssetManager am = context.getResources().getAssets();
                InputStream is = new BufferedInputStream(am.open("icons/" + filename));

                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();

                // decodeStream yields null for data it cannot decode, which also falls through to
                // the default icon.
                if (bitmap != null)
                    return bitmap;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            AssetManager am = context.getResources().getAssets();
            InputStream is = new BufferedInputStream(am.open("icons/flat_document.png"));

            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();

            if (bitmap != null)
                return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private List<String[]> readIconList(Context context) {
        List<String[]> icons = new ArrayList<>();

        try (InputStream is = context.getResources().openRawResource(R.raw.icon_list)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            String in;
            // Each line needs at least three ';'-separated fields; a shorter line throws inside
            // the try, reading stops there, and the rows read so far are returned.
            while((in = reader.readLine()) != null) {
                String[] split = in.split(";");
                icons.add(new String[] {
                        split[0], split[1], split[2]
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return icons;
    }

    public static Drawable loadDrawable(Context context, String filename) {
        return new BitmapDrawable(context.getResources(), loadIcon(context, filename));
    }

    public Bitmap findIconBitmap(Context context, int id) {
        String foundIcon = "--";

        for(String[] icon : iconList) {
            // The first row whose parsed id matches wins; with no match foundIcon stays "--" and
            // loadIcon returns the default icon.
            if(Integer.parseInt(icon[0]) == id) {
                foundIcon = icon[2];
                break;
            }
        }

        return loadIcon(context, foundIcon);
    }

    public Drawable getIconDrawable(int id) {
        return new BitmapDrawable(context.getResources(), findIconBitmap(context, id));
    }

    public void showToast(final String message) {
        // Toasts must be shown from the UI thread, so this method can be called from a worker
        // thread; the AppCompat theme wrapper gives the toast a themed context.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(new ContextThemeWrapper(context, R.style.Theme_AppCompat), message, Toast.LENGTH_LONG).show();
            }
        });
    }

}
