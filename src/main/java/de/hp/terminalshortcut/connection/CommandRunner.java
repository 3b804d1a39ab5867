/*
 * Runs a shortcut's command either over SSH through HostConnection or in a local sh or su process,
 * first prefixing shell assignments for the shortcut's variables, and then reports the result.
 * start runs execute on a worker thread and calls the DoneCallback afterwards, while runSync runs
 * it on the caller's thread. The run fills the shared fields success, errorMessage, outputText and
 * errorOutput, which the reporting step reads: a notification when there is no activity, otherwise
 * an error dialog, an output dialog or a toast posted to the UI thread. A partial wake lock is
 * held during the run, and cancel clears running so no result is reported.
 */
package de.hp.terminalshortcut.connection;

import app.folderchooser.FolderChooser;
import app.shortcut.ShortcutHelper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.hp.terminalshortcut.IconHelper;
import de.hp.terminalshortcut.R;
import de.hp.terminalshortcut.ShortcutDatabase;
import de.hp.terminalshortcut.ShowShortcuts;
import de.hp.terminalshortcut.model.Shortcut;
import de.hp.terminalshortcut.permission.PermissionDialog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Scanner;

public class CommandRunner {
	
	
	private final Context context;
	
	private final Activity activity;
	
	/**
	 * When true, every way out of the result (OK, cancel, close button, toast) finishes the
	 * activity through ShortcutHelper.
	 */
	private boolean finishWhenDone;
	
	/**
	 * Maps variable names to values; only names listed in the shortcut's variable string are read
	 * from it.
	 */
	private final HashMap<String, String> variables;
	
	private DoneCallback callback = null;
	
	private final IconHelper iconHelper;
	
	private final PowerManager.WakeLock wakeLock;

	private final Shortcut shortcut;

	private final ShortcutDatabase database;
	
	private Thread worker = null;

	/**
	 * Set by start and runSync and cleared by cancel; execute reports only while it is true, and
	 * runShell destroys the process if it was cleared during the run.
	 */
	private boolean running = false;
	
	private Process process = null;
	
	/**
	 * Cleared by either runner on failure; it picks the error dialog and the red notification.
	 */
	private boolean success = true;
	
	private String errorMessage = "";
	
	private String outputText = "";
	
	/**
	 * Holds the local shell's stderr; a non-empty value replaces the success toast text.
	 */
	private String errorOutput = "";
	
	public CommandRunner(Context context, Activity activity, Shortcut shortcut, boolean finishWhenDone, HashMap<String, String> variables, ShortcutDatabase database) {
		this.context = context;
		this.activity = activity;
		this.finishWhenDone = finishWhenDone;
		this.variables = variables;
		this.iconHelper = new IconHelper(activity, context);
		this.shortcut = shortcut;
		this.database = database;
		// A partial wake lock keeps the CPU running with the screen off until execute or cancel
		// releases it.
		wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CommandExecutorWakelock");
	}

	
	private static String readAll(InputStream stream) {
		// The \A delimiter matches only at the start of input, so the single token is the whole
		// stream; an empty stream gives "".
		Scanner s = new Scanner(stream).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}
	
	private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each inner quote into '\'' so the shell reads
		// it literally, e.g. it's becomes 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	private void runSsh(String exportVariables) {
		try {
			HostConnection hostConnection = new HostConnection(context, shortcut);
			// Outside test mode the connection needs the host key already in known_hosts.
			hostConnection.testMode = false;
			String error = hostConnection.connect();
			if (error == null) {
				try {
					outputText = hostConnection.execute(exportVariables + "\n" + shortcut.getCommand() + "\n");
				} finally {
					hostConnection.close();
				}
			}
			else {
				success = false;
				errorMessage = error;
				// JSch reports an unstored host key with this prefix, so a hint about re-saving
				// the host is added.
				if (error.startsWith("UnknownHostKey"))
					errorMessage += "\n\n-> If you connect for the first time after upgrading Terminal Shortcut, this is normal. Go to host settings and re-save your host.";
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			success = false;
			errorMessage = e.getMessage();
		}
		
	}
	
	private void execute() {
	    
		wakeLock.acquire();
		
		// Names are space-separated; empty pieces from repeated spaces and any name that is not a
		// shell identifier fail the pattern below and are skipped.
		String[] variableNames = shortcut.getVariables().split(" ");
		StringBuilder exportVariables = new StringBuilder();
		for (String name : variableNames) {
			if (name.matches("[A-Za-z_][A-Za-z_0-9]*")) {
				exportVariables.append(name);
				exportVariables.append("=");
				// String.valueOf turns a name missing from the map into the text null, so every
				// listed name gets an assignment, e.g. NAME='value'.
				exportVariables.append(shellQuote(String.valueOf(variables.get(name))));
				exportVariables.append("\n");
			}
		}

		// type 1 runs the command over SSH, anything else in a local shell
		if (shortcut.getType() == 1)
			runSsh(exportVariables.toString());
		else {
			runShell(exportVariables.toString());
		}
		
		
		// cancel may already have released the lock, so it is released only while held.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		
		if (TextUtils.isEmpty(outputText))
			outputText = "No return text.";
		
		// Without an activity there is no UI to show a dialog on, so output goes to a
		// notification, and only for shortcuts that show output.
		if (activity == null && context != null && running) {
			if (shortcut.isOutput())
				showNotification();
		}
		else if (running && activity != null) {
			if (!success) {
				this.showResultDialog();
			}
			else {
				if (shortcut.isOutput() && running) {
					showOutputDialog();
				}
				else {
					// On success without output, a toast shows the stderr text if any, else the
					// success string.
					String message;
					if (errorOutput.equals(""))
						message = context.getResources().getString(R.string.success);
					else
						message = errorOutput;
					iconHelper.showToast(message);
					if (finishWhenDone)
						ShortcutHelper.finishActivity(activity);
				}
			}
		}
		
	}

	/**
	 * Feeds the assignments and the command to the shell's stdin, then exit, and collects stdout
	 * only for output shortcuts, followed by stderr.
	 */
	private void runShell(String variableExports) {
		long start = SystemClock.uptimeMillis();
		DataOutputStream outputStream = null;
		try {
			if (shortcut.isUseSu())
				process = Runtime.getRuntime().exec("su");
			else
				process = Runtime.getRuntime().exec("sh");
			outputStream = new DataOutputStream(
					process.getOutputStream());
			outputStream.writeBytes(
					variableExports + "\n" + shortcut.getCommand() + "\n");
			outputStream.flush();
			// Pauses briefly between the command and the exit line written after it.
			Thread.sleep(20);
			
			outputStream.writeBytes("exit \n");
			outputStream.flush();
			
			// stdout is read even when it is not shown, so a full pipe cannot stall the command.
			String stdout = readAll(process.getInputStream());
			if (shortcut.isOutput())
				outputText = stdout;
			// Stderr is read only after stdout has ended and is appended, so outputText holds
			// stdout followed by stderr.
			errorOutput = readAll(process.getErrorStream());
			outputText = outputText + errorOutput;
			if (!running)
				process.destroy();

		} catch (Exception e) {
			success = false;
			errorMessage = errorMessage + e.getMessage();
		}
		finally {
			try {
			outputStream.writeBytes("exit \n");
			outputStream.flush();
			outputStream.close();
			}
			catch (Exception ignored) {
				
			}
		}
		
		// The root hint is added to errorMessage for every su run; it is shown only if the run
		// failed.
		if (shortcut.isUseSu())
			errorMessage = errorMessage.concat("\n\n-> Do you have Root?");
		// A run shorter than 500 ms waits a further 500 ms, e.g. one that ends after 120 ms
		// returns after about 620 ms.
		if (start + 500 > SystemClock.uptimeMillis()) {
			try {
				Thread.sleep(500);
			} catch (Exception ignored) {
			}
		}
	}
	
	private void showResultDialog() {
		// Copied before posting so the dialog shows the message as it was when the run ended.
		final String message = errorMessage;
		activity.runOnUiThread(() -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(context, R.style.Theme_MyTheme));
			builder.setCancelable(true);
			builder.setMessage(message);
			builder.setNegativeButton(context.getResources().getString(android.R.string.ok), (dialog, which) -> {
				if (finishWhenDone)
					ShortcutHelper.finishActivity(activity);
			});
			builder.setOnCancelListener(dialog -> {
				if (finishWhenDone)
					ShortcutHelper.finishActivity(activity);
			});
			Dialog dialog = builder.create();
			dialog.show();
		});
	}
	

	
	/**
	 * Without storage permission this only shows the rationale or requests the permission and
	 * saves nothing; pressing save again once it is granted opens the chooser.
	 */
	public static void saveOutput(final Activity activity, final String text) {
		final Context context = activity;

		if (ContextCompat.checkSelfPermission(context,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				PermissionDialog.showPermissionRationale(activity, null, 0);

			} else {


				ActivityCompat.requestPermissions(activity,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						0);
			}
		}
		else {
			// The chooser starts at output.txt in the external storage root.
			FolderChooser folderChooser = new FolderChooser(context, FolderChooser.Mode.CHOOSE_NEW_FILE,
					Environment.getExternalStorageDirectory().toString() + "/output.txt");

			folderChooser.setThemeRes(R.color.colorPrimary);

			folderChooser.setTitleRes(R.string.save);

			folderChooser.setTheme(FolderChooser.Theme.DARK);
			folderChooser.setCallback(new FolderChooser.FolderCallback() {
				@Override
				public void onFolderSelected(File file)
				{
					try (FileOutputStream os = new FileOutputStream(file)) {
						OutputStreamWriter writer = new OutputStreamWriter(os);
						writer.append(text);
						writer.close();
						// The saved string's %p placeholder is replaced by the written file's full
						// path.
						Toast.makeText(context, context.getResources().getString(R.string.saved).replace("%p", file.getAbsolutePath()), Toast.LENGTH_LONG).show();
					}
					catch (Exception e) {
						Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
			});
			folderChooser.show();
		}
	}

	@SuppressWarnings("deprecation")
	private void showNotification() {
		// Notification channels exist from Android O on; creating one that already exists again
		// keeps it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			CharSequence name = context.getString(R.string.channel_result_name);
			String description = context.getString(R.string.channel_result_description);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel("result_notification", name, importance);
			channel.enableLights(false);
			channel.setDescription(description);
			notificationManager.createNotificationChannel(channel);
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "result_notification");

		Bitmap bitmap = iconHelper.findIconBitmap(context, shortcut.getIconId());

		int iconSize = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
		
		Intent resultIntent = new Intent(context, ShowShortcuts.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Tapping the notification opens ShowShortcuts with the activities above it in the task
		// cleared.
		PendingIntent alertIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
		
		builder.setContentIntent(alertIntent)
		.setLargeIcon(Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false))
		.setAutoCancel(false)
		.setContentTitle(shortcut.getName());
		
		if (success) {
			builder.setContentText(outputText);
			builder.setColor(0xFF009900);
			builder.setSmallIcon(R.drawable.flat_check);
			builder.setStyle(
					new NotificationCompat.BigTextStyle().bigText(outputText));
		} else {
			// Failure text is stderr plus the error message, trimmed so an empty part leaves no
			// stray blank lines.
			builder.setContentText((errorOutput + "\n\n" + errorMessage).trim());
			builder.setColor(0xFFAA0000);
			builder.setSmallIcon(R.drawable.flat_close);
			builder.setStyle(
					new NotificationCompat.BigTextStyle().bigText((errorOutput + "\n\n" + errorMessage).trim()));
		}
		// The uptime in milliseconds as id gives each result its own notification instead of
		// replacing the last.
		int notificationId = (int) SystemClock.uptimeMillis();
		notificationManager.notify(notificationId, builder.build());
	}
	



	private void showOutputDialog() {

		// Drops one trailing newline; a text that is only "\n" is kept so the dialog is not empty.
		if (outputText.endsWith("\n") && outputText.length() > 1)
			outputText = outputText.substring(0, outputText.length() - 1);

		final String text = outputText;
		
		activity.runOnUiThread(() -> {

			ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.Theme_MyTheme);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
			
			View layout = View.inflate(wrapper, R.layout.dialog_output, null);
			builder.setView(layout);
			
			TextView shortcutName = layout.findViewById(R.id.shortcut_name);
			shortcutName.setText(shortcut.getName());
			
			builder.setCancelable(true);
			
			builder.setOnCancelListener((dialog) -> {
				if (finishWhenDone)
					ShortcutHelper.finishActivity(activity);
			});
			
			TextView outputView = layout.findViewById(R.id.output);
			outputView.setTextSize(shortcut.getSize());
			
			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			// The dialog is not shown if the activity is already finishing.
			if (!activity.isFinishing())
				dialog.show();
			
			View close = layout.findViewById(R.id.close);
			close.setOnClickListener((view -> {
				if (finishWhenDone)
					ShortcutHelper.finishActivity(activity);
				dialog.dismiss();
			}));
			
			View save = layout.findViewById(R.id.save);
			save.setOnClickListener((view -> {
				saveOutput(activity, text);
			}));

			View textMinus = layout.findViewById(R.id.minus);
			textMinus.setOnClickListener((view -> {
				// Shrinks by 2 only while above 2, e.g. 6 becomes 4, then 2, then stays; the size
				// is stored with the shortcut.
				if (shortcut.getSize() > 2)
					shortcut.setSize(shortcut.getSize() - 2);
				outputView.setTextSize(shortcut.getSize());
				database.updateShortcut(shortcut);
			}));

			View textPlus = layout.findViewById(R.id.plus);
			textPlus.setOnClickListener((view -> {
				// Grows by 2 per click and is saved to the database so the next output dialog
				// opens at this size.
				shortcut.setSize(shortcut.getSize() + 2);
				outputView.setTextSize(shortcut.getSize());
				database.updateShortcut(shortcut);
			}));
			
			// The wait text shows first and the output is set 50 ms later from a handler on the UI
			// thread.
			outputView.setText(R.string.wait);
			new Handler().postDelayed(() -> {
				outputView.setText(text);				
			}, 50);
			
		});
	}

	/**
	 * Releases the wake lock and clears running, so execute reports nothing once it returns.
	 */
	public void cancel() {
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		running = false;
		// Destroying the process and interrupting the worker happen off the calling thread.
		new Thread(){
			@Override
			public void run() {
				if (process != null)
					process.destroy();
				if (worker != null)
					worker.interrupt();
			}
		}.start();
	}

	public void setCallback(DoneCallback callback) {
		this.callback = callback;
	}

	/**
	 * Runs execute on a new thread and then calls the callback on that same thread, not the UI
	 * thread.
	 */
	public void start() {
		this.running = true;
		worker = new Thread(){
			public void run() {
				execute();
				if (callback != null)
					callback.onDone();
				running = true;
				
			};
		};
		worker.start();
	}

	/**
	 * Runs on the caller's thread, blocking it until the command has finished.
	 */
	public void runSync() {
		running = true;
		execute();
		running = false;
	}

	/**
	 * Called once execute has returned for a run begun with start.
	 */
	@FunctionalInterface
	public interface DoneCallback {
		void onDone();
	}

}
