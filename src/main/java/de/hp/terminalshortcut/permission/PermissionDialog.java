/*
 * Shows a themed, cancelable alert explaining that a permission is needed; pressing OK asks the
 * system for that one permission under the given request code.
 */
package de.hp.terminalshortcut.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;
import android.view.ContextThemeWrapper;

import de.hp.terminalshortcut.R;

public class PermissionDialog
{
    public static void showPermissionRationale(final Activity activity, final String permission, final int requestCode)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Theme_MyTheme));
        // Cancelling closes the dialog without any permission request.
        dialog.setCancelable(true);
        dialog.setMessage(R.string.needs_permission);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // With a null permission, OK only closes the dialog.
                if (permission != null)
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            }
        });
        dialog.create().show();
    }
}
