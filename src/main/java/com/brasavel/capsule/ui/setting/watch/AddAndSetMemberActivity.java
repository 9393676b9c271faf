/*
 * Form for three cases chosen from the intent: editing a watch friend (WatchFriendBean), editing
 * an existing member (HolderMembersForBaby2), or adding a new member when neither is given. The
 * HolderBean's device type picks the K7 avatar set and decides when a phone number applies. The
 * avatar choice and the type choice come back from HeadImageChooseActivity and EditTypeActivity
 * through onActivityResult, updating photoFlag and type. Confirm checks the fields in order and
 * returns the edited bean as the activity result; nothing is sent to a server here.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderMembersForBaby2;
import com.brasavel.capsule.bean.WatchFriendBean;
import com.brasavel.capsule.constants.DeviceType;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.utils.EditTextUtils;
import com.brasavel.utils.StringUtil;

/**
 * 添加或设置联系人
 */
public class AddAndSetMemberActivity extends BaseActivity {
    /**
     * Extra keys read from the data returned by EditTypeActivity and HeadImageChooseActivity.
     */
    public final static String BACK_TYPE = "back_type";
    public final static String BACK_IMAGE = "back_image";
    /**
     * onActivityResult switches on the result codes 110 and 112, not on these request codes.
     */
    public static final int HEAD_IAMGE_REQUEST_CODE = 109;
    public static final int HEAD_IAMGE_RESULT_CODE = 110;
    public static final int TYPE_REQUEST_CODE = 111;
    public static final int TYPE_RESULT_CODE = 112;
    @ViewInject(R.id.iv_head_icon_member)
    private ImageView mHeadImage;
    @ViewInject(R.id.tv_type_about_member)
    private TextView mType;
    @ViewInject(R.id.et_nickname_about_member)
    private EditText mNickName;
    @ViewInject(R.id.et_phone_number_about_member)
    private EditText mPhoneNumber;
    @ViewInject(R.id.et_email_about_member)
    private EditText mEmail;
    @ViewInject(R.id.set_head_layout_about_member)
    private FrameLayout fl_set_head;
    @ViewInject(R.id.set_type_layout_about_member)
    private FrameLayout fl_type;
    @ViewInject(R.id.bt_confirm_about_member)
    private Button bt_confirm;
    @ViewInject(R.id.emailLayout)
    private LinearLayout emailLayout;
    @ViewInject(R.id.type_line)
    private View type_line;
    @ViewInject(R.id.phoneLayout)
    private LinearLayout phoneLayout;
    private WatchFriendBean mWatchFriendBean;
    private HolderBean holder;
    // 标志类型 -1代表类型没有选择 0 代表类型为亲友 1代表类型为宝贝
    private int type;
    private boolean isWatchFriendSet;
    /**
     * 标识是否是添加成员
     */
    private boolean isAdd;
    /**
     * Filled in onCreate. Type 0 shows index 0 or 2 depending on App.hasChat, and type 1 shows
     * index 1.
     */
    private String[] MEMBER_TYPE;
    private boolean isBabyweiK7 = false;
    /**
     * Index into HEAD_ICONS, so it must lie in 0 to 6.
     */
    private int photoFlag;

    private HolderMembersForBaby2 mHolderMember;

    /**
     * Replaced by the avatar_2 set for K7 devices in onCreate. Both sets have seven entries, so
     * the same flag indexes either one.
     */
    private int[] HEAD_ICONS = {R.drawable.avatar_1_def, R.drawable.avatar_1_1,
            R.drawable.avatar_1_2, R.drawable.avatar_1_3,
            R.drawable.avatar_1_4, R.drawable.avatar_1_holder_boy,
            R.drawable.avatar_1_holder_girl};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        MEMBER_TYPE = new String[3];
        MEMBER_TYPE[0] = getResources().getString(R.string.member_type0);
        MEMBER_TYPE[1] = getResources().getString(R.string.member_type1);
        MEMBER_TYPE[2] = getResources().getString(R.string.member_type2);

        mHolderMember = (HolderMembersForBaby2) intent.getSerializableExtra("holder_family_member");
        mWatchFriendBean = (WatchFriendBean) intent.getSerializableExtra("holder_friend");
        holder = (HolderBean) intent.getSerializableExtra("current_holder");
        // Only the holder is required; the two other extras are optional and select the mode.
        if (holder == null) {
            startActivity(new Intent(this, AddCapsuleActivity.class));
            finish();
            return;
        }

        isBabyweiK7 = DeviceType.DEVICE_TYPE_K7.equals(holder.getDevicetype());

        if (isBabyweiK7) {
            HEAD_ICONS = new int[]{R.drawable.avatar_2_def, R.drawable.avatar_2_1,
                    R.drawable.avatar_2_2, R.drawable.avatar_2_3,
                    R.drawable.avatar_2_4, R.drawable.avatar_2_holder_boy,
                    R.drawable.avatar_2_holder_girl};
        }
        // Checked first, so a watch friend wins if a member is also passed. Type, type line and
        // email are hidden, and the phone is locked.
        if (mWatchFriendBean != null) {//修改佩奇好友
            isWatchFriendSet = true;
            setContentView(R.layout.act_follow_member_modify, R.string.watch_friend_edit, true);
            ViewUtils.inject(this);
            fl_type.setVisibility(View.GONE);
            type_line.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
            bt_confirm.setText(R.string.member_save_update);
            mHeadImage.setImageResource(HEAD_ICONS[mWatchFriendBean.getPhotoFlag()]);

            mNickName.setText(mWatchFriendBean.getNick());
            mNickName.setSelection(mNickName.getText().length());
            mPhoneNumber.setText(mWatchFriendBean.getMobile());
            mPhoneNumber.setFocusable(false);

            photoFlag = mWatchFriendBean.getPhotoFlag();
        } else if (mHolderMember != null) {    //修改亲友或宝贝
            isAdd = false;
            isWatchFriendSet = false;
            //设置成员
            setContentView(R.layout.act_follow_member_modify, R.string.edit_member, true);
            ViewUtils.inject(this);
            // Copied from the member so the checks on confirm apply its type. isAdd is false, so
            // save never overwrites the member's type.
            type = mHolderMember.getType();

            if (mHolderMember.getType() == 0) {
                if (!App.hasChat(holder.getDevicetype())) {
                    mType.setText(MEMBER_TYPE[2]);
                } else {
                    mType.setText(MEMBER_TYPE[0]);
                }
            } else if (mHolderMember.getType() == 1) {
                mType.setText(MEMBER_TYPE[1]);
            }

            photoFlag = mHolderMember.getPhotoFlag();
            emailLayout.setVisibility(mHolderMember.getType() == 0 ? View.VISIBLE : View.GONE);
            phoneLayout.setVisibility(View.VISIBLE);

            mEmail.setText(mHolderMember.getEmail());
            mPhoneNumber.setText(mHolderMember.getMobile());

            //亲友不可以选择类型,不可以修改邮箱地址, 宝贝带语音 可以修改电话号码
            fl_type.setClickable(false);
            mEmail.setFocusable(false);
            mEmail.setTextColor(getResources().getColor(R.color.text_grey));
            // Phone is editable unless the device is K7 and the type is not 1. For example, K7
            // with type 0 is locked and greyed, while any non-K7 member stays editable.
            if ((mHolderMember.getType() == 1 && isBabyweiK7) || isBabyweiK7 == false) {
                mPhoneNumber.setFocusable(true);
            } else {
                mPhoneNumber.setFocusable(false);
                mPhoneNumber.setTextColor(getResources().getColor(R.color.text_grey));
            }

            bt_confirm.setText(R.string.member_save_update);
            mNickName.setText(mHolderMember.getName());
            mNickName.setSelection(mNickName.getText().length());
            mHeadImage.setImageResource(HEAD_ICONS[mHolderMember.getPhotoFlag()]);
            // Clearing the listener bound by inject keeps the type row inert while editing,
            // together with setClickable(false).
            fl_type.setOnClickListener(null);
        } else { //添加亲友和宝贝
            isWatchFriendSet = false;
            // A new K7 member starts on avatar 1, others on avatar 0. Type -1 forces a type to be
            // picked before confirm.
            if (isBabyweiK7) {
                photoFlag = 1;
            } else {
                photoFlag = 0;
            }
            mHolderMember = new HolderMembersForBaby2();
            mHolderMember.setPhotoFlag(photoFlag);
            isAdd = true;
            setContentView(R.layout.act_follow_member_modify, R.string.set_add_number, true);
            ViewUtils.inject(this);
            bt_confirm.setText(R.string.member_confirm_add);
            mHeadImage.setImageResource(HEAD_ICONS[photoFlag]);
            type = -1;
            emailLayout.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied on every resume, after onCreate has bound both fields.
        EditTextUtils.limitInput(mNickName);
        EditTextUtils.limitInput(mPhoneNumber);
    }

    @OnClick({R.id.set_head_layout_about_member, R.id.bt_confirm_about_member,
            R.id.set_type_layout_about_member, R.id.emailLayout})
    public void onClick(View v) {
        // Built on every click but only filled and used by confirm.
        Intent request_intent = new Intent();
        switch (v.getId()) {
            case R.id.set_head_layout_about_member:  //点击头像按钮
                Intent intent = new Intent(this, HeadImageChooseActivity.class);
                intent.putExtra("HeadImage", photoFlag);
                intent.putExtra("isBabyweiK7", isBabyweiK7);
                startActivityForResult(intent, HEAD_IAMGE_REQUEST_CODE);
                break;
            case R.id.set_type_layout_about_member:  //点击类型按钮
                Intent editType_intent = new Intent(this, EditTypeActivity.class);
                editType_intent.putExtra("current_holder", holder);
                // Passes -1 when adding and no type has been chosen yet.
                editType_intent.putExtra("type", type);
                startActivityForResult(editType_intent, TYPE_REQUEST_CODE);

                break;
            case R.id.bt_confirm_about_member:   //点击确定保存
                // Checks run in order: type, nickname, phone, email. The first failure shows a
                // toast and keeps the screen open.
                if (type == -1) {// 没有选择类型
                    Toast.makeText(this, getResources().getString(R.string.member_no_choose_type), Toast.LENGTH_SHORT).show();

                } else if (mNickName.getText() == null
                        || mNickName.getText().toString().equals("")) { //没有填入昵称

                    Toast.makeText(this, getResources().getString(R.string.member_no_nickname), Toast.LENGTH_SHORT).show();

                } else if (!(type != 1 && isBabyweiK7) && StringUtil.isEmpty(mPhoneNumber.getText().toString())) {
                    Toast.makeText(this, getResources().getString(R.string.member_no_mobile), Toast.LENGTH_SHORT).show();
                } else if (type == 0
                        && (mEmail.getText() == null || mEmail.getText()
                        .toString().equals("")) && !isWatchFriendSet) { //类型为亲友 但是没有填入邮箱
                    Toast.makeText(this, getResources().getString(R.string.add_member_email_hint), Toast.LENGTH_SHORT).show();
                } else {
                    // A watch friend gets only its photo flag and nickname changed; its mobile is
                    // left as received.
                    if (isWatchFriendSet) {//佩奇好友，只能修改头像和昵称
                        mWatchFriendBean.setPhotoFlag(photoFlag);
                        mWatchFriendBean.setNick(mNickName.getText().toString());
                        request_intent.putExtra("holder_friend", mWatchFriendBean);
                        setResult(RESULT_OK, request_intent);
                    } else { //添加亲友和宝贝
                        // Type is written only when adding; when editing it came from the member
                        // itself.
                        if (isAdd) {
                            mHolderMember.setType(type);
                        }
                        // Every field is written back, including hidden ones. A hidden email field
                        // holds the member's old email, or is empty when adding.
                        mHolderMember.setMobile(mPhoneNumber.getText().toString());
                        mHolderMember.setPhotoFlag(photoFlag);
                        mHolderMember.setName(mNickName.getText().toString());
                        mHolderMember.setEmail(mEmail.getText().toString());
                        request_intent.putExtra("holder_family_member", mHolderMember);
                        setResult(RESULT_OK, request_intent);
                    }
                    finish();
                }
                break;

            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatch is on resultCode, so any child returning 110 or 112 is handled here, and data
        // must then be non-null. A missing extra falls back to 0.
        switch (resultCode) {
            case HEAD_IAMGE_RESULT_CODE:
                photoFlag = data.getIntExtra(BACK_IMAGE, 0);
                mHeadImage.setImageResource(HEAD_ICONS[photoFlag]);
                break;
            case TYPE_RESULT_CODE:
                type = data.getIntExtra(BACK_TYPE, 0);
                emailLayout.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
                // The phone row is hidden only for a K7 device whose type is neither 1 nor -1. For
                // example, K7 with type 0 is hidden, while non-K7 rows are always shown.
                phoneLayout.setVisibility((type == 1 && isBabyweiK7) || !isBabyweiK7 || type == -1 ? View.VISIBLE : View.GONE);
                if (type == 0) {
                    // Same label rule as onCreate: type 0 shows index 2 when the device lacks chat
                    // and index 0 when it has it.
                    if (!App.hasChat(holder.getDevicetype())) {
                        mType.setText(MEMBER_TYPE[2]);
                    } else {
                        mType.setText(MEMBER_TYPE[0]);
                    }
                } else if (type == 1) {
                    mType.setText(MEMBER_TYPE[1]);
                }
                break;
        }


    }
}
