/*
 * Adds or edits one member entry locally and returns it to the caller. It takes a
 * HolderMembersForBaby2 and a HolderBean from the intent; if either is missing, it opens
 * AddCapsuleActivity and finishes. Member type 0 shows the email field and hides the phone and
 * avatar; every other type shows the phone and avatar and hides the email. On save it checks the
 * fields required for the type, writes the form back into the member and returns it under
 * "holder_family_member". A picture picked through handleTakePicture only records its path on the
 * member.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.PictureActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderMembersForBaby2;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.edittext.CommonEditText;
import com.brasavel.widget.imageview.CircleImageView;

public class AddAndSetMember4AndroidDeviceActivity extends PictureActivity {
    @ViewInject(R.id.civAvatar)
    private CircleImageView civAvatar;
    @ViewInject(R.id.cetNickname)
    private CommonEditText cetNickname;
    @ViewInject(R.id.cetPhoneNum)
    private CommonEditText cetPhoneNum;
    @ViewInject(R.id.avatarLayout)
    private RelativeLayout avatarLayout;
    @ViewInject(R.id.btSave)
    private Button btSave;
    @ViewInject(R.id.cetEmailAddress)
    private CommonEditText cetEmailAddress;
    private HolderBean currentHolder;
    private HolderMembersForBaby2 mHolderMember;
    /**
     * Default avatars are indexed by the member's photo flag, so that flag must be 0 to 6.
     */
    private int[] defAvatars = {R.drawable.avatar_1_def, R.drawable.avatar_1_1,
            R.drawable.avatar_1_2, R.drawable.avatar_1_3,
            R.drawable.avatar_1_4, R.drawable.avatar_1_holder_boy,
            R.drawable.avatar_1_holder_girl};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mHolderMember = (HolderMembersForBaby2) intent.getSerializableExtra("holder_family_member");
        currentHolder = (HolderBean) intent.getSerializableExtra("current_holder");
        // Both extras are required, because the member drives every field and the title.
        if (currentHolder == null || mHolderMember == null) {
            startActivity(new Intent(this, AddCapsuleActivity.class));
            finish();
            return;
        }

        // Type 0 uses the follower-member titles and other types use the contact titles. A family
        // number id above 0 means edit, otherwise add. For example, type 1 with id 0 gives
        // add_contact.
        setContentView(R.layout.act_follow_member_add,
                mHolderMember.getType() == 0 ? (mHolderMember.getFamilyNumberId() > 0 ? R.string.edit_followr_member : R.string.add_followr_member) : (mHolderMember.getFamilyNumberId() > 0 ? R.string.edit_contact : R.string.add_contact), true);

        ViewUtils.inject(this);

        initView();
    }

    private void initView() {
        // Email can be focused only when the family number id is 0 or less, the same test the
        // title uses for adding.
        cetEmailAddress.getEditText().setFocusable(mHolderMember.getFamilyNumberId() <= 0);
        avatarLayout.setVisibility(mHolderMember.getType() == 0 ? View.GONE : View.VISIBLE);
        cetEmailAddress.setVisibility(mHolderMember.getType() == 0 ? View.VISIBLE : View.GONE);
        cetPhoneNum.setVisibility(mHolderMember.getType() == 0 ? View.GONE : View.VISIBLE);
        cetEmailAddress.setText(mHolderMember.getEmail());
        cetPhoneNum.setText(mHolderMember.getMobile());
        cetNickname.setText(mHolderMember.getName());
        // Loads the photo URL, using the flag's default drawable as the placeholder.
        GlideUtil.showImage(this, mHolderMember.getPhotoUrl(), civAvatar,defAvatars[mHolderMember.getPhotoFlag()]);
    }

    @Override
    public void handleTakePicture(String picPath) {
        // Only the path is stored, and it travels back with the member in the result.
        mHolderMember.setPhotoPath(picPath);
        GlideUtil.showImage(this, picPath, civAvatar, R.drawable.avatar_1_1);
    }

    @OnClick({R.id.avatarLayout, R.id.btSave, R.id.civAvatar})
    public void onClick(View v) {
        // All three fields are read on every click, including avatar clicks, where they go unused.
        String emailAddress = cetEmailAddress.getText().toString();
        String nickname = cetNickname.getText().toString();
        String phoneNum = cetPhoneNum.getText().toString();
        switch (v.getId()) {
            case R.id.avatarLayout:
                showPopupMenu();
                break;
            case R.id.civAvatar:
                showPopupMenu();
                break;
            case R.id.btSave:

                // The required contact field depends on type: email for 0 and phone for 1. Other
                // types check neither, and every type needs a nickname.
                if (mHolderMember.getType() == 0) {
                    if (StringUtil.isEmpty(emailAddress)) {
                        ToastUtil.show(this, R.string.add_member_email_hint);
                        return;
                    }
                } else if (mHolderMember.getType() == 1) {
                    if (StringUtil.isEmpty(phoneNum)) {
                        ToastUtil.show(this, R.string.member_no_mobile);
                        return;
                    }
                }
                if (StringUtil.isEmpty(nickname)) {
                    ToastUtil.show(this, R.string.member_no_nickname);
                    return;
                }

                // All three fields are written back even when hidden. For example, a type 0 member
                // keeps whatever the hidden phone field was filled with.
                mHolderMember.setEmail(emailAddress);
                mHolderMember.setName(nickname);
                mHolderMember.setMobile(phoneNum);
                // The result uses the same extra key the member arrived under.
                setResult(RESULT_OK, new Intent().putExtra("holder_family_member", mHolderMember));
                finish();
                break;
        }
    }
}
