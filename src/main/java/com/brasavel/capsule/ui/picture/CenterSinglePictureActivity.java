/*
 * Shows baby-zone pictures in a swipeable pager, starting at the intent's position, and acts on
 * the page on screen: download, sharing to outside apps through PreviewPictureActivity with a
 * share type, sharing into the zone, and delete. updateData copies the visible picture's ids and
 * url into fields. It also shows the delete and share-to-zone buttons only when that picture is
 * flagged as space admin. onCreate calls it once and the pager listener calls it on every page
 * change. Share and delete results return to one DataCallBack, which after a delete hands the
 * current position back and closes.
 */
package com.brasavel.capsule.ui.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.BabyZonePictureBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.PaipaiPictureBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.ShareDialog;

import java.util.ArrayList;

public class CenterSinglePictureActivity extends Activity implements View.OnClickListener {
    private Context context;
    @ViewInject(R.id.center_picture_delete)
    private ImageView delete;
    @ViewInject(R.id.center_picture_download)
    private ImageView download;
    @ViewInject(R.id.share_to_weixiaobao)
    private ImageView share2Wherecom;
    @ViewInject(R.id.picture_pager)
    private ViewPager pager;
    private CustomAlertDialog alertDialog;
    private ImagePagerAdapter pagerAdapter;
    private ArrayList<View> viewList;
    private ArrayList<BabyZonePictureBean> pictureList;
    /**
     * fileId, fileUrl, fileIdArr and paipaiId describe the visible picture and are written only by
     * updateData.
     */
    private String fileId;
    private int position;
    private String fileUrl;
    private String fileIdArr;
    private User user;
    private HolderBean holderBean;
    private ShareDialog shareDialog;
    private long paipaiId;
    private DataCallBack callBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_center_single_picture);
        // inject has to run before updateData, because updateData changes the visibility of delete
        // and share2Wherecom.
        ViewUtils.inject(this);
        this.context = this;

        pictureList = (ArrayList<BabyZonePictureBean>) getIntent()
                .getSerializableExtra("pictureList");
        // Defaults to the first picture when no position is sent.
        position = getIntent().getIntExtra("position", 0);
        updateData(position);

        viewList = new ArrayList<View>();

        user = App.getUser(context);
        holderBean = DBAdapter.getCurrentHolder(context);
        callBack = new DataCallBack();

        initView();
        initDialog();
    }

    private void initView() {
        // Repeats for the starting picture what updateData already set in onCreate: admin pictures
        // get delete and share to zone, others have both hidden.
        if (pictureList.get(position).isSpaceAdmin()) {
            delete.setVisibility(View.VISIBLE);
            share2Wherecom.setVisibility(View.VISIBLE);
        } else {
            delete.setVisibility(View.GONE);
            share2Wherecom.setVisibility(View.GONE);
        }

        // One page view per picture, built now with its image load started; the adapter attaches
        // and detaches exactly these views.
        if (pictureList != null && pictureList.size() > 0) {
            for (int i = 0; i < pictureList.size(); i++) {
                View view = LayoutInflater.from(context).inflate(
                        R.layout.listitem_single_picture, null);
                ImageView image = (ImageView) view.findViewById(R.id.single_picture);
                setImageSize(image);

                image.setBackgroundResource(R.drawable.bg_paipai_show_top);

                GlideUtil.showImage(context, pictureList.get(i).getUrl(), image);
                viewList.add(view);
            }
        }

        pagerAdapter = new ImagePagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(pagerAdapter);
        // The adapter is registered as page listener before this, so later swipes reach
        // updateData.
        pager.setCurrentItem(position);
    }

    private void setImageSize(ImageView view) {
        int width = ScreenUtils.getScreenWidth(this);
        // 4:3 sizing at full width; for example, a 720 px wide screen gives 720 * 3 / 4 = 540 px
        // high.
        int height = width * 3 / 4;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = height;
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
    }

    private void initDialog() {
        shareDialog = new ShareDialog(context);
        shareDialog.setShareListener(new ShareDialog.OnShareListener() {
            @Override
            public void onConfirmButtonClick(String title, String content) {
                // Sharing into the zone sends the holder id and the bracketed fileIdArr, both read
                // when the dialog is confirmed.
                SWHttpApi.shareToPaipai(callBack, user.getId(),
                        holderBean.getHolderId(), fileIdArr, title, content);
            }
        });
        alertDialog = new CustomAlertDialog(context) {
            @Override
            public void onRightBtnClick() {
                // Delete here goes by the picture's paipaiId and its plain fileId rather than the
                // holder id and bracketed list that sharing uses.
                SWHttpApi.deletePaiPaiPicture(callBack, user.getId(), paipaiId, fileId);
            }
        };
        alertDialog.setCusTitle(R.string.confirm_Delete)
                .setLeftBtnText(R.string.cancel)
                .setRightBtnText(R.string.sos_number_delete);
    }

    @OnClick({ R.id.act_center_single_picture, R.id.center_picture_delete,
            R.id.center_picture_download, R.id.share_to_weixiaobao,
            R.id.share_to_wechat_chat, R.id.share_to_wechat_timeline, R.id.share_to_weibo })
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.act_center_single_picture:
                finish();
                break;
            // Types 1 to 3 index PreviewPictureActivity's SHARE_APPS table, which limits its
            // chooser to one app.
            case R.id.share_to_wechat_chat:
                share(1);
                break;
            case R.id.share_to_wechat_timeline:
                share(2);
                break;
            case R.id.share_to_weibo:
                share(3);
                break;
            case R.id.center_picture_download:
                // Uses the current fileId and fileUrl; completion only shows a toast and the saved
                // path is not used.
                GlideUtil.downloadImage(context, fileId, fileUrl,
                        new GlideUtil.OnDownloadListener() {
                            @Override
                            public void onDownloadComplete(String path) {
                                Toast.makeText(context, R.string.sucess,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                break;
            case R.id.center_picture_delete:
                alertDialog.show();
                break;
            // Opens the title-and-text dialog whose confirm sends the share request; this button
            // is hidden for pictures that are not flagged as admin.
            case R.id.share_to_weixiaobao:
                shareDialog.show();
                break;
        }
    }

    private void share(int shareType) {
        ArrayList<String> shareList = new ArrayList<String>();
        shareList.add(fileUrl);
        Intent intent = new Intent();
        // shareType travels with the one-item list; PreviewPictureActivity reads it only when its
        // share button is pressed.
        intent.putExtra("shareType", shareType);
        intent.putStringArrayListExtra("shareList", shareList);
        intent.setClass(this, PreviewPictureActivity.class);
        startActivity(intent);
    }

    private class ImagePagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

        @Override
        public int getCount() {
            return pictureList != null ? pictureList.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the prebuilt view as its own page key, matching the identity test in
            // isViewFromObject.
            View gv = viewList.get(position);
            gv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    finish();
                }
            });
            pager.addView(gv);
            return gv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches only; the view and its loaded image stay in viewList for when the page
            // comes back.
            View gv = viewList.get(position);
            pager.removeView(gv);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            updateData(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private void updateData(int position) {
        BabyZonePictureBean bean = pictureList.get(position);
        fileId = bean.getFileId();
        fileUrl = bean.getUrl();
        paipaiId = bean.getPaipaiId();
        fileIdArr = "[" + bean.getFileId() + "]";
        // The admin flag is per picture, so swiping between pictures can show and then hide delete
        // and share to zone.
        if (bean.isSpaceAdmin()) {
            delete.setVisibility(View.VISIBLE);
            share2Wherecom.setVisibility(View.VISIBLE);
        } else {
            delete.setVisibility(View.GONE);
            share2Wherecom.setVisibility(View.GONE);
        }
    }

    /**
     * Successful and failed share and delete results both produce a message.
     */
    class DataCallBack extends BaseApi.SampleCallback {

        @Override
        public void onApiResult(boolean status, String errMsg, ApiEnum apiInt,
                                ReturnBean<?> data, Object attachMsg) {
            if (status) {
                switch (apiInt) {
                    // On share success ShowSinglePictureActivity opens with the returned
                    // PaipaiPictureBean; this viewer is not finished.
                    case SHARE_TO_PAIPAI:
                        Toast.makeText(context, R.string.sucess,
                                Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(context, ShowSinglePictureActivity.class).putExtra("PaipaiPictureBean", (PaipaiPictureBean) data.getObject()));
                        break;
                    case DELETE_PAIPAI_PICTURE:
                        Toast.makeText(context, R.string.sucess,
                                Toast.LENGTH_SHORT).show();
                        // Result code 1002 reports a successful delete to the caller, with the
                        // position of the picture deleted, before the viewer closes.
                        setResult(BabyCenterActivity.DELETE_CODE, new Intent().putExtra("position", pager.getCurrentItem()));
                        finish();
                        break;
                }
            } else {
                // Failures of any other ApiEnum value show nothing.
                switch (apiInt) {
                    case SHARE_TO_PAIPAI:
                    case DELETE_PAIPAI_PICTURE:
                        Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }
}
