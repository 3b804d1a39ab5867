/*
 * Builds an AlertDialog around a custom inflated layout, light or dark, instead of the platform's
 * own title, message and button parts. The title, message, button and view setters of
 * AlertDialog.Builder are overridden to fill that layout. Each of its views starts hidden and is
 * shown once its setter runs. Clicks on the two buttons run the stored listener and then dismiss
 * the dialog, depending on a per-button flag. create() throws, so show() is the only way to build
 * the dialog, and it stores the dialog that button clicks and dismiss() rely on. Neutral buttons
 * are rejected.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialDialogBuilder extends AlertDialog.Builder {
	
    /**
     * When true, a negative click dismisses the dialog after its listener runs; false keeps the
     * dialog open.
     */
    private boolean dismissOnNegative = true;
    private boolean dismissOnPositive = true;
    /**
     * Passed to setCanceledOnTouchOutside in show().
     */
    private boolean cancelableOnTouchOutside = false;
    
    /**
     * Layout holding every view of this builder; it is what super.setView receives, so it becomes
     * the dialog's whole body.
     */
    private View rootView;
	
	private Context context;

	private TextView titleView;
	private TextView messageView;
	
	private Button negativeButton;
	private Button positiveButton;
	
	private DialogInterface.OnClickListener negativeListener;
	private DialogInterface.OnClickListener positiveListener;
	
	/**
	 * Null until show() runs; button clicks and dismiss() call it, so they need show() first.
	 */
	private Dialog dialog;
	/**
	 * Null until setCustomView runs, so findViewInContent needs a custom view set first.
	 */
	private View contentView;
	
	public enum Theme {
		DARK, LIGHT
	}
	
	/**
	 * accentColor is a color resource id, or -1 for none, in which case the positive button text
	 * gets a fixed light grey.
	 */
	public MaterialDialogBuilder(Context context, int accentColor, Theme theme) {
		super(context);
		this.context = context;
		rootView = View.inflate(context, theme == Theme.LIGHT ? DialogLayouts.lib_mdialog_layout : DialogLayouts.lib_mdialog_layout_dark, null);
		titleView = rootView.findViewById(DialogIds.lib_mdialog_title);
		// Every part starts GONE so unused parts take no space; each setter makes its part
		// VISIBLE.
		titleView.setVisibility(View.GONE);
		messageView = rootView.findViewById(DialogIds.lib_mdialog_message);
		messageView.setVisibility(View.GONE);
		negativeButton = rootView.findViewById(DialogIds.lib_mdialog_button1);
		negativeButton.setVisibility(View.GONE);
		positiveButton = rootView.findViewById(DialogIds.lib_mdialog_button2);
		positiveButton.setVisibility(View.GONE);
		
		if (accentColor != -1) {
			positiveButton.setTextColor(context.getResources().getColor(accentColor));
		} else {
			positiveButton.setTextColor(0xFFCCCCCC);
		}
		
		negativeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener receives a null dialog and 0 as the button, so it must not rely on
				// either argument.
				if (negativeListener != null)
					negativeListener.onClick(null, 0);
				
				if (dismissOnNegative)
					dialog.dismiss();
			}
		});
		
		positiveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (positiveListener != null)
					positiveListener.onClick(null, 0);
				
				if (dismissOnPositive)
					dialog.dismiss();
			}
		});
		
		// On API 10 and older, the inverse background is forced.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			setInverseBackgroundForced(true);
		}
		
		// super.setView is used because this class's setView override would add rootView into its
		// own content container.
		super.setView(rootView);
	}
	
	public MaterialDialogBuilder setDismissOnNegative(boolean dismiss) {
		this.dismissOnNegative = dismiss;
		return this;
	}
	
	/**
	 * Searches in the custom content layout.
	 */
	public View findViewInContent(int id) {
		// Looks only inside the custom view, not in the title, message or button views.
		return contentView.findViewById(id);
	}
	
	/**
	 * Dismisses the dialog.
	 */
	public void dismiss() {
		dialog.dismiss();
	}
	
	public MaterialDialogBuilder setDismissOnPositive(boolean dismiss) {
		this.dismissOnPositive = dismiss;
		return this;
	}
	
	@Override
	public AlertDialog create() {
		throw new RuntimeException("MaterialDialog.create() MUST NOT be called!");
	}
	
	public MaterialDialogBuilder setMessageResource(int messageResId) {
		setMessageText(context.getResources().getString(messageResId));
		return this;
	}
	
	public MaterialDialogBuilder setMessageText(CharSequence messageText) {
		messageView.setText(messageText);
		messageView.setVisibility(View.VISIBLE);
		return this;
	}

	@Override
	public AlertDialog.Builder setMessage(int messageResId) {
		setMessageResource(messageResId);
		return this;
	}

	@Override
	public AlertDialog.Builder setMessage(CharSequence messageText) {
		setMessageText(messageText);
		return this;
	}
	
	public MaterialDialogBuilder setNegativeButtonResource(int negativeButtonTextResId, DialogInterface.OnClickListener listener) {
		setNegativeButtonText(context.getResources().getString(negativeButtonTextResId), listener);
		return this;
	}
	
	public MaterialDialogBuilder setNegativeButtonText(CharSequence text, DialogInterface.OnClickListener listener) {
		negativeButton.setText(text);
		negativeListener = listener;
		negativeButton.setVisibility(View.VISIBLE);
		return this;
	}
	
	@Override
	public AlertDialog.Builder setNegativeButton(int negativeButtonTextResId, DialogInterface.OnClickListener listener) {
		setNegativeButtonResource(negativeButtonTextResId, listener);
		return this;
	}

	@Override
	public AlertDialog.Builder setNegativeButton(CharSequence negativeButtonText, DialogInterface.OnClickListener listener) {
		setNegativeButtonText(negativeButtonText, listener);
		return this;
	}
	
	public MaterialDialogBuilder setNeutralButtonResource(int neutralButtonTextResId, DialogInterface.OnClickListener listener) {
		// The layout has only two buttons, so neutral buttons always throw.
		throw new RuntimeException("setNeutralButton() not supported");
	}
	
	public MaterialDialogBuilder setNeutralButtonText(CharSequence text, DialogInterface.OnClickListener listener) {
		throw new RuntimeException("setNeutralButton() not supported");
	}
	
	@Override
	public AlertDialog.Builder setNeutralButton(int neutralButtonTextResId, DialogInterface.OnClickListener listener) {
		setNeutralButtonResource(neutralButtonTextResId, listener);
		// Never reached, since the call above always throws.
		return null;
	}

	@Override
	public AlertDialog.Builder setNeutralButton(CharSequence neutralButtonText, DialogInterface.OnClickListener listener) {
		setNeutralButtonText(neutralButtonText, listener);
		return null;
	}

	public MaterialDialogBuilder setPositiveButtonResource(int positiveButtonTextResId, DialogInterface.OnClickListener listener) {
		setPositiveButtonText(context.getResources().getString(positiveButtonTextResId), listener);
		return this;
	}
	
	public MaterialDialogBuilder setPositiveButtonText(CharSequence text, DialogInterface.OnClickListener listener) {
		positiveButton.setText(text);
		positiveListener = listener;
		positiveButton.setVisibility(View.VISIBLE);
		return this;
	}
	
	@Override
	public AlertDialog.Builder setPositiveButton(int positiveButtonTextResId, DialogInterface.OnClickListener listener) {
		setPositiveButtonResource(positiveButtonTextResId, listener);
		return this;
	}

	@Override
	public AlertDialog.Builder setPositiveButton(CharSequence positiveButtonText, DialogInterface.OnClickListener listener) {
		setPositiveButtonText(positiveButtonText, listener);
		return this;
	}
	
	public MaterialDialogBuilder setTitleResource(int titleResId) {
		setTitleText(context.getResources().getString(titleResId));
		return this;
	}

	public MaterialDialogBuilder setTitleText(CharSequence titleText) {
		titleView.setText(titleText);
		titleView.setVisibility(View.VISIBLE);
		return this;
	}
	
	@Override
	public AlertDialog.Builder setTitle(int titleResId) {
		setTitleResource(titleResId);
		return this;
	}

	@Override
	public AlertDialog.Builder setTitle(CharSequence titleText) {
		setTitleText(titleText);
		return this;
	}
	
	public MaterialDialogBuilder setCustomViewResource(int resId) {
		// Inflated without a parent, then added to the content container by setCustomView.
		View view = View.inflate(context, resId, null);
		setCustomView(view);
		return this;
	}
	
	/**
	 * Each call adds another view to the container; earlier views stay, while contentView points
	 * only to the last one.
	 */
	public MaterialDialogBuilder setCustomView(View view) {
		contentView = view;
		LinearLayout contentContainer = rootView.findViewById(DialogIds.lib_mdialog_content_view);
		contentContainer.addView(contentView);
		return this;
	}
	
	@Override
	public AlertDialog.Builder setView(int resId) {
		setCustomViewResource(resId);
		return this;
	}

	@Override
	public AlertDialog.Builder setView(View view) {
		setCustomView(view);
		return this;
	}
	
	@Override
	public AlertDialog show() {
		// super.create() builds the real dialog, since this class's create() throws; storing it
		// before show() lets the button handlers dismiss it.
		dialog = super.create();
		dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
		dialog.show();
		return null;
	}
}
