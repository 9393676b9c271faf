/*
 * Shows a static help page for when no QR code can be found, with back navigation.
 */
package com.brasavel.capsule.ui.friend;

import android.os.Bundle;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;

public class AddNoFindEwmActivity extends BaseActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_add_noewm, R.string.act_find_no_code_title, true);
		
	}
}
