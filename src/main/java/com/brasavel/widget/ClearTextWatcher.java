/*
 * Shows a clear button only while an EditText has text, and empties the field when the button is
 * clicked. The constructor wires the click but does not register the watcher, so the caller must
 * add it to the EditText. Until the first text change, the button keeps its initial visibility.
 */
package com.brasavel.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class ClearTextWatcher implements TextWatcher {
	
	private EditText editText;

	private View button;

	public ClearTextWatcher(EditText editText, View button) {
		this.editText = editText;
		this.button = button;
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				ClearTextWatcher.this.editText.setText("");
			}
		});
	}

	@Override
	public void afterTextChanged(Editable paramEditable) {

	}

	@Override
	public void beforeTextChanged(CharSequence paramCharSequence,
			int paramInt1, int paramInt2, int paramInt3) {
	}

	@Override
	public void onTextChanged(CharSequence paramCharSequence, int paramInt1,
			int paramInt2, int paramInt3) {
		String str = editText.getText().toString();
		if (("".equals(str)) || (str == null)) {
			button.setVisibility(View.GONE);
		} else {
			button.setVisibility(View.VISIBLE);
		}
	}

}
