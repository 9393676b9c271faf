package com.brasavel.widget;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Selection;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.utils.EditTextUtils;

/**
 * Single-line edit dialog with a title and two buttons. Only Builder.create() assigns contentText,
 * so a dialog made with a bare constructor has no field to read or write.
 */
public class TextEditDialog extends Dialog {
	private EditText contentText;
	private boolean isFirstClick = true;

	public TextEditDialog(Context context) {
		super(context);
	}

	public TextEditDialog(Context context, int theme) {
		super(context, theme);
	}


	/**
	 * Shows an OK/Cancel edit dialog using the Builder's default limit and maximum length.
	 */
	public static void Show(Context context, String title, String defaultText,
                            DialogInterface.OnClickListener onOkButtonClickListener,
                            DialogInterface.OnClickListener onCancelButtonClickListener) {
		Builder builder = new Builder(context);
		builder.setTitle(title)
				.setDefaultText(defaultText)
				.setPositiveButton(R.string.ok, onOkButtonClickListener)
				.setNegativeButton(R.string.cancel,
						onCancelButtonClickListener);
		TextEditDialog alert = builder.create();
		alert.show();
	}

	public static void Show(Context context, String title, String defaultText,
                            DialogInterface.OnClickListener onOkButtonClickListener,
                            DialogInterface.OnClickListener onCancelButtonClickListener,
                            int inputType) {
		Builder builder = new Builder(context);
		builder.setTitle(title)
				.setDefaultText(defaultText)
				.setPositiveButton(R.string.ok, onOkButtonClickListener)
				.setNegativeButton(R.string.cancel,
						onCancelButtonClickListener);
		TextEditDialog alert = builder.create();
		// This runs after create(), so it replaces any input type the layout gave the field.
		alert.contentText.setInputType(inputType);
		alert.show();
	}


	public static void Show(Context context, String title, String defaultText,
                            DialogInterface.OnClickListener onOkButtonClickListener,
                            DialogInterface.OnClickListener onCancelButtonClickListener,
                            int inputType,
                            String limit, int maxLength) {
		Builder builder = TextEditDialog.builder(context);
		builder.setTitle(title)
				.setDefaultText(defaultText)
				.setPositiveButton(R.string.ok, onOkButtonClickListener)
				.setNegativeButton(R.string.cancel,
						onCancelButtonClickListener);
		TextEditDialog alert = builder.create();
		alert.contentText.setInputType(inputType);
		// create() has already called limitInput with the Builder defaults. This second call
		// passes the caller's limit and maxLength.
		EditTextUtils.limitInput(alert.contentText,limit,maxLength);
		alert.show();
	}




	public static Builder builder(Context context) {
		return new Builder(context);
	}

	/**
	 * Replaces the text and moves the cursor to its end, so nothing is selected.
	 */
	public void setCurrentText(String defTextString) {
		contentText.setText(defTextString);
		Selection.setSelection(contentText.getText(), contentText.getText()
				.length());
	}


	public String getCurrentText() {
		return contentText.getText().toString();
	}

	public static class Builder {
		private Context context;
		private String defaultText;
		private String title;

		private OnClickListener positiveButtonClickListener;
		private OnClickListener negativeButtonClickListener;
		private EditText contentView;
		private int inputType;
		private String positiveButtonText;
		private String negativeButtonText;
		private String hintText;
		private DialogInterface.OnDismissListener dismissListener;
		private int gravity;
		/**
		 * Default limit pattern and maximum length, both passed to EditTextUtils.limitInput in
		 * create().
		 */
		private String limit= "[，,#]";
		private int maxLength = 16;

		public Builder setLimit(String limit) {
			// A null or empty limit keeps the current value.
			if(limit != null && !"".equals(limit)){
				this.limit = limit;
			}
			return this;
		}

		public Builder setMaxlength(int len) {
			// Zero or negative lengths are ignored and keep the previous value, 16 by default.
			if(len > 0){
				this.maxLength = len;
			}
			return this;
		}

		/**
		 * Set default text
		 * 
		 * @param defaultText
		 *            String you want to set
		 * @return Builder
		 */
		public Builder setDefaultText(String defaultText) {
			this.defaultText = defaultText;
			return this;
		}

		/**
		 * Set hint text
		 * 
		 * @param hintText
		 *            String you want to set
		 * @return Builder
		 */
		public Builder setHintText(String hintText) {
			this.hintText = hintText;
			return this;
		}

		/**
		 * Set input type of EditText
		 * 
		 * @param inputType
		 *            int value of input type
		 * @return Builder
		 */
		public Builder setInputType(int inputType) {
			this.inputType = inputType;
			return this;
		}

		/**
		 * Set gravity of EditText
		 * 
		 * @param gravity
		 *            int of gravity
		 * @return Builder
		 */
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		public Builder setGravity(int gravity) {
			this.gravity = gravity;
			return this;
		}

		public Builder setDefaultText(int defaultText) {
			this.defaultText = (String) context.getText(defaultText);
			return this;
		}

		public Builder setHintText(int hintText) {
			this.hintText = (String) context.getText(hintText);
			return this;
		}

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Set title of the dialog
		 * 
		 * @param title
		 *            int id to string
		 * @return Builder
		 */
		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		/**
		 * Set title of the dialog
		 * 
		 * @param title
		 *            String
		 * @return Builder
		 */
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		/**
		 * Set a custom content view for the Dialog.
		 * 
		 * @param v
		 *            item view
		 * @return Builder
		 */
		public Builder setContentView(EditText v) {
			this.contentView = v;
			return this;
		}

		/**
		 * Set the positive button resource and it's listener
		 * 
		 * @param positiveButtonText
		 *            int id
		 * @param listener
		 *            OnClickListener
		 * @return Builder
		 */
		public Builder setPositiveButton(int positiveButtonText,
				OnClickListener listener) {
			this.positiveButtonText = (String) context
					.getText(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		/**
		 * Set the positive button text and it's listener
		 * 
		 * @param positiveButtonText
		 *            String
		 * @param listener
		 *            OnClickListener
		 * @return Builder
		 */
		public Builder setPositiveButton(String positiveButtonText,
				OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		/**
		 * Set the negative button resource and it's listener
		 * 
		 * @param negativeButtonText
		 *            int id
		 * @param listener
		 *            OnClickListener
		 * @return Builder
		 */
		public Builder setNegativeButton(int negativeButtonText,
				OnClickListener listener) {
			this.negativeButtonText = (String) context
					.getText(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Set the negative button text and it's listener
		 * 
		 * @param negativeButtonText
		 *            String
		 * @param listener
		 *            OnClickListener
		 * @return Builder
		 */
		public Builder setNegativeButton(String negativeButtonText,
				OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * The dismiss listen of dialog when dialog is dismiss will call this
		 * function
		 * 
		 * @param listen
		 *            setup this parameter after click confirm or cancel
		 */
		public Builder setOnDismissListener(DialogInterface.OnDismissListener listen) {
			this.dismissListener = listen;
			return this;
		}

		/**
		 * Create the custom dialog with default style and same as the parameters
		 * set
		 * 
		 * @return TextEditDialog
		 */
		public TextEditDialog create() {
			// Each call builds a new dialog and inflates a new layout, so one Builder can create
			// several independent dialogs.
			final TextEditDialog dialog = new TextEditDialog(context,
					R.style.SW_Dialog);

			View layout = LayoutInflater.from(context).inflate(
					R.layout.dialog_edit_text, null);

			dialog.addContentView(layout, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			((TextView) layout.findViewById(R.id.tvTitle)).setText(title);
			// set the confirm button
			if (positiveButtonText == null) {
				// Without explicit text, the confirm button reads R.string.ok.
				positiveButtonText = context.getResources().getString(
						R.string.ok);
			}

			Button positiveButton = ((Button) layout
					.findViewById(R.id.positiveButton));
			positiveButton.setText(positiveButtonText);

			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A listener replaces the default dismissal. It must close the dialog itself,
					// for example after validating getCurrentText().
					if (positiveButtonClickListener != null) {
						positiveButtonClickListener.onClick(dialog,
								DialogInterface.BUTTON_POSITIVE);
					} else {
						dialog.dismiss();
					}
				}
			});
			// set the cancel button
			if (negativeButtonText == null) {
				// Without explicit text, the cancel button reads R.string.cancel.
				negativeButtonText = context.getResources().getString(
						R.string.cancel);
			}

			((Button) layout.findViewById(R.id.negativeButton))
					.setText(negativeButtonText);

			dialog.setContentView(layout);
			layout.findViewById(R.id.negativeButton).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							// As with the confirm button, a listener here means the dialog stays
							// open unless the listener dismisses it.
							if (negativeButtonClickListener != null) {
								negativeButtonClickListener.onClick(dialog,
										DialogInterface.BUTTON_NEGATIVE);
							} else {
								dialog.dismiss();
							}

						}
					});
			// set the content message
			contentView = (EditText) layout.findViewById(R.id.etContent);

			// setCurrentText() and getCurrentText() rely on this assignment.
			dialog.contentText = contentView;
			if (defaultText != null) {
				dialog.contentText.setText(defaultText);
				// Selecting the default text lets the first keystroke replace it.
				dialog.contentText.selectAll();
			}
			if (hintText != null) {
				dialog.contentText.setHint(hintText);
			}

			dialog.contentText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only the first tap selects everything. Later taps position the cursor
					// normally, and the flag is never reset for this dialog.
					if (dialog.isFirstClick) {
						dialog.contentText.selectAll();
						dialog.isFirstClick = false;
					}

				}
			});
			// Applies the Builder's limit and maxLength, which are 16 characters and the default
			// pattern unless changed.
			EditTextUtils.limitInput(dialog.contentText,limit,maxLength);
			// An input type of 0, the unset default, keeps the one from the layout.
			if (inputType > 0) {
				dialog.contentText.setInputType(inputType);
			}
			// A gravity of 0 leaves the layout's gravity on the field.
			if (gravity > 0) {
				dialog.contentText.setGravity(gravity);
			}

			if (dismissListener != null) {
				dialog.setOnDismissListener(dismissListener);
			}
			Window window = dialog.getWindow();
			WindowManager windowManager = window.getWindowManager();
			// get the phone screen size
			Display display = windowManager.getDefaultDisplay();
			WindowManager.LayoutParams lp = window.getAttributes();
			// For example, a display 1080 px wide gives a dialog 810 px wide.
			lp.width = (int) (display.getWidth() * 0.75);// set dialog width
															// equal to 75% of
															// screem size

			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

			window.setAttributes(lp);

			return dialog;
		}
	}
}
