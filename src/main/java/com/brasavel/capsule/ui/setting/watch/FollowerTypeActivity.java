/*
 * Asks whether a new member is family or a plain contact and starts
 * AddAndSetMember4AndroidDeviceActivity with a blank member whose photo flag is 0 and whose type
 * is 0 (family) or 1 (contact). On RESULT_OK it passes that screen's result Intent back to its own
 * caller unchanged and closes. Without a holder in the "current_holder" extra it opens
 * AddCapsuleActivity instead and finishes.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderMembersForBaby2;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;

public class FollowerTypeActivity extends BaseActivity implements
		View.OnClickListener {

	private HolderBean currentHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_follow_member_type,
				R.string.member_choose_type, true);
		ViewUtils.inject(this);

		currentHolder = (HolderBean) getIntent().getSerializableExtra(
				"current_holder");
		if (currentHolder == null) {
			startActivity(new Intent(this, AddCapsuleActivity.class));
			finish();
		}

	}

	/**
	 * Both buttons are bound to this method by ViewUtils.inject in onCreate.
	 */
	@OnClick({ R.id.btAddFamily, R.id.btAddContact })
	@Override
	public void onClick(View v) {
		// The type is set after putExtra but before the activity starts; the Bundle only
		// serializes the member when it is parceled at launch, so the type is carried along.
		HolderMembersForBaby2 member = new HolderMembersForBaby2();
		member.setPhotoFlag(0);
		Intent intent = new Intent(this, AddAndSetMember4AndroidDeviceActivity.class);
		intent.putExtra("holder_family_member", member);
		intent.putExtra("current_holder", currentHolder);
		switch (v.getId()) {
		case R.id.btAddFamily:
			member.setType(0);
			// Codes 100 and 101 are not told apart in onActivityResult; any OK result is
			// forwarded.
			startActivityForResult(intent, 100);
			break;
		case R.id.btAddContact:
			member.setType(1);
			startActivityForResult(intent, 101);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On cancel this chooser stays open, so the user can pick the other type.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
