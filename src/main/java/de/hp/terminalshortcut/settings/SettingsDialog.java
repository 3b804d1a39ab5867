/*
 * Edits one Shortcut in a bottom sheet. onCreate builds the IconHelper, and onCreateView inflates
 * the form, wires the toolbar, variables help and command highlighter, then runs the init
 * callback, which is where bindShortcut can first touch the views. bindShortcut copies the
 * shortcut into the form, save copies the form back, and the toolbar's save and cancel items call
 * the listeners the owner set. For SSH shortcuts a host button opens a dialog that writes host,
 * user and password straight into the shortcut and then tests the connection on a background
 * thread.
 */
package de.hp.terminalshortcut.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.hp.terminalshortcut.IconHelper;
import de.hp.terminalshortcut.R;
import de.hp.terminalshortcut.connection.HostConnection;
import de.hp.terminalshortcut.model.Shortcut;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SettingsDialog extends BottomSheetDialogFragment
		implements Toolbar.OnMenuItemClickListener {

	/**
	 * Plain no-argument hook, so owners can pass lambdas for save, cancel and init.
	 */
	@FunctionalInterface
	public interface Callback {
		void run();
	}

	/**
	 * Shows a spinner, then connects off the UI thread; the result dialog and the spinner's
	 * dismissal are posted back to the UI thread because views may only be touched there.
	 */
	private void testConnection() {
		final ProgressDialog progressDialog = ProgressDialog.show(
				new ContextThemeWrapper(getContext(), R.style.Theme_MyTheme),
				null, getString(R.string.wait), true);
		new Thread() {
			String msg;

			@Override
			public void run() {
				HostConnection connection = new HostConnection(getContext(),
						shortcut);
				connection.testMode = true;

				// null means the connection could be opened
				msg = connection.connect();
				// On success the echoed text replaces the message; otherwise the text returned by
				// connect is shown.
				if (msg == null) {
					msg = connection.execute("echo 'Host connection succeeded.'");
					connection.close();
				}

				// The echo output, or an error mentioning a failure, is shown unchanged, while any
				// other reply gets the hint appended.
				if (!msg.contains("succeeded") && !msg.contains("fail"))
					msg = msg + "\nAdding the host probably failed.";

				getActivity().runOnUiThread(() -> {
					AlertDialog.Builder diag = new AlertDialog.Builder(
							new ContextThemeWrapper(getContext(),
									R.style.Theme_MyTheme));
					diag.setCancelable(true);
					diag.setMessage(msg);
					diag.setPositiveButton(
							getResources().getString(android.R.string.ok),
							null);
					diag.show();
					progressDialog.dismiss();
				});
			}
		}.start();
	}

	/**
	 * Edits the SSH login in a separate dialog. Cancel leaves the shortcut unchanged, while save
	 * writes all three fields at once, relabels the host button and starts a connection test with
	 * the new values.
	 */
	private void showHostDialog() {

		AlertDialog.Builder diag = new AlertDialog.Builder(getContext());
		View layout = View.inflate(getContext(), R.layout.host_settings,
				null);
		diag.setView(layout);
		diag.setCancelable(true);

		EditText host = layout
				.findViewById(R.id.settings_host_edit);
		host.setText(shortcut.getHost());
		host.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		EditText user = layout
				.findViewById(R.id.settings_user_edit);
		user.setText(shortcut.getUser());
		user.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		EditText passwd = layout
				.findViewById(R.id.settings_password_edit);
		passwd.setText(shortcut.getPassword());

		diag.setNegativeButton(android.R.string.cancel, null);
		diag.setPositiveButton(R.string.save, (dialog, which) -> {
			shortcut.setHost(host.getText().toString());
			shortcut.setUser(user.getText().toString());
			shortcut.setPassword(passwd.getText().toString());
			views.hostButton.setText(getString(R.string.set_host,
					host.getText().toString()));
			testConnection();

		});

		diag.show();
	}

	/**
	 * Lookups for the form's widgets, built in onCreateView; null before that, so bindShortcut and
	 * save need the view to exist.
	 */
	private SettingsViews views;

	private Callback saveListener;
	private Callback cancelListener;
	private Shortcut shortcut;
	/**
	 * Icon picked in the form, kept apart from the shortcut until save writes it.
	 */
	private int iconId;
	private IconHelper iconHelper;
	private Callback initListener;

	/**
	 * Fades a view in from transparent to opaque over 800 ms as click feedback.
	 */
	private static void fadeIn(View v) {
		AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
		alpha.setDuration(800);
		v.startAnimation(alpha);
	}

	/**
	 * Each icon entry is a string array: index 0 is the numeric id, index 1 the name used for
	 * sorting, and index 2 what loadDrawable loads. The dialog appears at once, and its icon grid
	 * is built on a worker thread, then swapped into the scroll view on the UI thread.
	 */
	private void showIconPicker() {
		AlertDialog.Builder diag = new AlertDialog.Builder(getContext());
		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		List<String[]> list = iconHelper.iconList;
		// This sorts the icon helper's own list in place, so its order changes for every later
		// reader.
		Collections.sort(list, new IconComparator());

		View layout = View.inflate(getContext(), R.layout.dialog_icons,
				null);
		diag.setView(layout);
		final Dialog diagDialog = diag.create();
		diagDialog.show();

		new Thread(() -> {
			int k = 0;

			// rows of five icons, the last row padded with empty cells
			while (k < list.size()) {
				LinearLayout horizontalLayout = new LinearLayout(getContext());
				horizontalLayout.setWeightSum(5);
				horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);

				// Fills one row with up to five icons; k keeps counting across rows, so 12 icons
				// give rows of 5, 5 and 2.
				for (int j = 0; k < list.size() && j < 5; j++, k++) {

					ImageView button = new ImageView(getContext());
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT, 1);
					button.setAdjustViewBounds(true);
					params.setMargins(10, 10, 10, 10);
					button.setLayoutParams(params);
					button.setImageDrawable(IconHelper
							.loadDrawable(getContext(), list.get(k)[2]));
					// The id is copied into a per-icon local because k keeps changing after the
					// listener is created.
					int buttonIconId = Integer.parseInt(list.get(k)[0]);
					button.setOnClickListener(view -> {
						fadeIn(view);
						iconId = buttonIconId;
						views.iconView.setImageDrawable(iconHelper
								.getIconDrawable(iconId));

						diagDialog.dismiss();

					});
					horizontalLayout.addView(button);
				}
				// Blank cells with the same weight keep icons in a short last row the same width
				// as in full rows; a 2-icon row gets 3 blanks.
				while (horizontalLayout.getChildCount() < 5) {
					ImageView button = new ImageView(getContext());
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT, 1);
					button.setAdjustViewBounds(true);
					params.setMargins(10, 10, 10, 10);
					button.setLayoutParams(params);
					button.setImageResource(android.R.color.transparent);
					horizontalLayout.addView(button);
				}

				linearLayout.addView(horizontalLayout);
			}

			getActivity().runOnUiThread(() -> {
				ScrollView scrollView = layout
						.findViewById(R.id.scroll_view);
				// Clears whatever the layout put in the scroll view before adding the grid, since
				// a ScrollView holds one child.
				scrollView.removeAllViews();
				scrollView.addView(linearLayout);
			});

		}).start();

	}

	/**
	 * Copies the form into the shortcut. Host, user and password are set only by the host dialog.
	 */
	public void save() {
		shortcut.setName(views.name.getText().toString());
		shortcut.setConfirm(views.confirmCheck.isChecked());
		shortcut.setUseSu(views.useSuCheck.isChecked());
		shortcut.setOutput(views.outputCheck.isChecked());
		shortcut.setIconId(iconId);
		shortcut.setVariables(views.variables.getText().toString());

		shortcut.setCommand(views.command.getText().toString());
	}

	public void setCancelListener(Callback cancelListener) {
		this.cancelListener = cancelListener;
	}

	/**
	 * Needs the views, so it belongs after onCreateView, e.g. inside the init callback. Reads
	 * every form field from the shortcut and resets the pending icon id to the shortcut's.
	 */
	public void bindShortcut(Shortcut shortcut) {
		this.shortcut = shortcut;

		views.name.setText(this.shortcut.getName());
		views.confirmCheck.setChecked(this.shortcut.isConfirm());
		views.useSuCheck.setChecked(this.shortcut.isUseSu());
		views.outputCheck.setChecked(this.shortcut.isOutput());
		iconId = this.shortcut.getIconId();
		views.iconView.setImageDrawable(
				iconHelper.getIconDrawable(this.shortcut.getIconId()));
		views.iconView.setOnClickListener(v -> showIconPicker());
		views.command.setText(this.shortcut.getCommand());
		views.variables.setText(this.shortcut.getVariables());

		// type 1 is an SSH shortcut
		if (this.shortcut.getType() == 1) {
			views.useSuCheck.setVisibility(View.GONE);
			views.hostButton.setText(getString(R.string.set_host,
					this.shortcut.getHost()));
			views.hostButton.setOnClickListener(v -> showHostDialog());

		} else {
			views.hostButton.setVisibility(View.GONE);
		}

	}

	public Shortcut getShortcut() {
		return shortcut;
	}

	public void setSaveListener(Callback saveListener) {
		this.saveListener = saveListener;
	}

	public void setInitListener(Callback initListener) {
		this.initListener = initListener;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		saveListener.run();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstance) {
		super.onCreate(savedInstance);
		iconHelper = new IconHelper(getActivity());
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater layoutinflater,
			ViewGroup parent, Bundle bundle) {
		View view = layoutinflater.inflate(R.layout.settingsdialog, parent,
				false);
		views = new SettingsViews(view);
		views.toolbar.inflateMenu(R.menu.editor);
		views.toolbar.setOnMenuItemClickListener(this);
		views.command.addTextChangedListener(highlighter);
		views.command.setScrollbarFadingEnabled(true);
		views.command.setHorizontallyScrolling(true);
		views.command.setMovementMethod(new ScrollingMovementMethod());
		views.command.setTextIsSelectable(true);

		views.variablesHelp.setOnClickListener(v -> {
			AlertDialog.Builder diag = new AlertDialog.Builder(getContext());
			diag.setCancelable(true);
			diag.setMessage(R.string.about_variables_text);
			diag.setTitle(R.string.about_variables);
			diag.setPositiveButton(android.R.string.ok, null);
			diag.show();
		});

		// Runs unconditionally, so setInitListener must be called before the sheet is shown; the
		// views exist from here on.
		initListener.run();
		return view;
	}

	/**
	 * Dispatches the toolbar's cancel and save items to their callbacks; other items return false
	 * and are left unhandled.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Callback runMe = null;
		switch (item.getItemId()) {
		case R.id.cancel:
			runMe = cancelListener;
			break;
		case R.id.save:
			runMe = saveListener;
			break;
		default:
			return false;
		}

		runMe.run();
		return true;
	}

	@Override
	public void setupDialog(Dialog dialog, int style) {
		// Resize mode lets the sheet shrink above the soft keyboard instead of being covered, and
		// keeps the keyboard's current visibility.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

	}

	/**
	 * Sorts icon entries by name, ignoring case.
	 */
	private class IconComparator implements Comparator<String[]> {

		@Override
		public int compare(String[] left, String[] right) {
			return left[1].compareToIgnoreCase(right[1]);
		}
	}

	/**
	 * Recolours the command as shell script after every edit: strings, comments and a fixed set of
	 * keywords.
	 */
	private TextWatcher highlighter = new TextWatcher() {

		final List<String> keywords = Arrays
				.asList(new String[] { "case", "do", "done", "elif", "else",
						"esac", "exit", "fi", "for", "function", "if", "in",
						"local", "read", "return", "select", "shift", "then",
						"until", "while" });
		final int commentColor = Color.parseColor("#999999");
		final int keywordColor = Color.parseColor("#FC7200");
		final int stringColor = Color.parseColor("#228700");

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public synchronized void afterTextChanged(Editable editable) {
			// White base span over the whole text; the spans below are set on top of it.
			editable.setSpan(new ForegroundColorSpan(Color.WHITE), 0,
					editable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			StringBuilder text = new StringBuilder();
			// The extra newline flushes the last word and closes a comment on the final line.
			// Every index it adds equals editable.length(), so spans still fit the text.
			String content = editable.toString() + "\n";
			// Scanner state: stringStart and commentStart are -1 when outside a string or comment,
			// and stringType remembers which quote opened the string.
			int stringStart = -1;
			char stringType = ' ';
			int commentStart = -1;

			for (int z = 0; z < content.length(); z++) {
				// Quotes inside a comment are ignored. Inside a string only the same quote closes
				// it, so in "it's" the apostrophe stays part of the string, and an unclosed string
				// gets no colour.
				if ((content.charAt(z) == '"' || content.charAt(z) == '\'')
						&& commentStart == -1) {
					if (stringStart == -1) {
						stringStart = z;
						stringType = content.charAt(z);
					} else if (content.charAt(z) == stringType) {
						editable.setSpan(
								new ForegroundColorSpan(stringColor),
								stringStart, z + 1,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						stringStart = -1;
					}

				} else if (content.charAt(z) == '#' && commentStart == -1
						&& stringStart == -1) {
					// '#' starts a comment only outside strings, so "a#b" stays a string; the
					// comment runs up to the next newline.
					commentStart = z;
				} else if (content.charAt(z) == '\n' && commentStart != -1) {
					editable.setSpan(new ForegroundColorSpan(commentColor),
							commentStart, z, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					commentStart = -1;
				}

				// Letters build the current word, and the first non-letter ends it and colours it
				// if it is a keyword outside a comment. Example: in "fi;" the ';' at index 2
				// colours 0 to 2.
				if (!Character.isLetter(content.charAt(z))) {
					if (keywords.contains(text.toString())
							&& commentStart == -1)
						editable.setSpan(new ForegroundColorSpan(keywordColor),
								z - text.length(), z,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					text = new StringBuilder();
				} else
					text.append(content.charAt(z));

			}

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * Looks up every widget of the settings layout once, so the rest of the dialog uses fields
	 * instead of repeated findViewById calls.
	 */
	class SettingsViews {
		EditText name;
		CheckBox useSuCheck;
		CheckBox outputCheck;
		CheckBox confirmCheck;
		Button hostButton;
		ImageView iconView;
		EditText command;
		EditText variables;
		Toolbar toolbar;
		ImageView variablesHelp;

		SettingsViews(View view) {

			name = view.findViewById(R.id.settings_name_edit);
			useSuCheck = view.findViewById(R.id.settings_use_su);
			outputCheck = view.findViewById(R.id.settings_output);
			confirmCheck = view.findViewById(R.id.settings_confirm);
			hostButton = view.findViewById(R.id.settings_host);
			iconView = view.findViewById(R.id.settings_icon_edit);
			command = view.findViewById(R.id.command);
			variables = view.findViewById(R.id.variables);
			toolbar = view.findViewById(R.id.toolbar);
			variablesHelp = view.findViewById(R.id.variables_help);
		}
	}

}
