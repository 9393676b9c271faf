/*
 * Shows a day's baby pictures full width in a swipeable pager, opening at the position sent in the
 * intent, and acts on whichever picture is on screen. onCreate reads the list, fills the
 * current-picture fields through updateData, builds one page per picture and sets up the pager and
 * dialogs. Each swipe calls updateData again, so download, preview sharing, sharing to the zone
 * and delete always use the visible page. Both network calls report to one DataCallBack, which
 * tells them apart by ApiEnum and, after a delete, hands the position back to the caller and
 * closes.
 */
package com.brasavel.capsule.ui.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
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
import com.brasavel.capsule.bean.DayPictureBean;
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

public class BabySinglePictureActivity extends Activity implements View.OnClickListener {
    private Context context;
    @ViewInject(R.id.single_picture_delete)
    private ImageView delete;
    @ViewInject(R.id.picture_pager)
    private ViewPager pager;
    private CustomAlertDialog alertDialog;
    private ImagePagerAdapter pagerAdapter;
    private ArrayList<View> viewList;
    private ArrayList<DayPictureBean> dayPictureList;
    /**
     * fileId, fileUrl and fileIdArr describe the visible picture; only updateData writes them, and
     * the dialogs, download and share read them when clicked.
     */
    private String fileId;
    /**
     * Starting page from the intent; later page changes arrive as the onPageSelected argument and
     * are not stored here.
     */
    private int position;
    private String fileUrl;
    private String fileIdArr;
    private User user;
    private HolderBean holderBean;
    private ShareDialog shareDialog;
    private DataCallBack callBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_baby_single_picture);
        // ViewUtils.inject binds the @ViewInject fields and the @OnClick handler, so it has to
        // follow setContentView and come before any use of pager or delete.
        ViewUtils.inject(this);
        this.context = this;

        dayPictureList = (ArrayList<DayPictureBean>) getIntent()
                .getSerializableExtra("dayPictureList");
        // Defaults to the first page when no position is sent; updateData runs here so the
        // current-picture fields hold the starting picture even if no page change is reported for
        // it.
        position = getIntent().getIntExtra("position", 0);
        updateData(position);

        viewList = new ArrayList<View>();

        // The user and holder are read once here and reused by both server calls set up in
        // initDialog.
        user = App.getUser(context);
        holderBean = DBAdapter.getCurrentHolder(context);
        callBack = new DataCallBack();

        initView();
        initDialog();
    }

    private void initView() {
        // A null or empty list leaves viewList empty, and getCount then reports zero pages.
        if (dayPictureList != null && dayPictureList.size() > 0) {
            for (int i = 0; i < dayPictureList.size(); i++) {
                // Every page is inflated and its image load started up front, one per picture, so
                // the adapter only attaches and detaches these same views.
                View view = LayoutInflater.from(context).inflate(
                        R.layout.listitem_single_picture, null);
                ImageView image = (ImageView) view.findViewById(R.id.single_picture);
                setImageSize(image);

                image.setBackgroundResource(R.drawable.bg_paipai_show_top);

                GlideUtil.showImage(context, dayPictureList.get(i).getUrl(), image);
                viewList.add(view);
            }
        }

        pagerAdapter = new ImagePagerAdapter();
        pager.setAdapter(pagerAdapter);
        // The adapter also listens for page changes, which keeps the current-picture fields in
        // step with swipes.
        pager.addOnPageChangeListener(pagerAdapter);
        pager.setCurrentItem(position);
    }

    private void setImageSize(ImageView view) {
        // Full screen width at a 4:3 ratio; for example, a 1080 px wide screen gives 1080 * 3 / 4
        // = 810 px high.
        int width = ScreenUtils.getScreenWidth(this);
        int height = width * 3 / 4;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = height;
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
    }

    private void initDialog() {
        shareDialog = new ShareDialog(context);
        // Both dialogs read fileIdArr only when confirmed, so they act on the page visible at that
        // moment, not the one shown when the dialogs were built.
        shareDialog.setShareListener(new ShareDialog.OnShareListener() {
            @Override
            public void onConfirmButtonClick(String title, String content) {
                log("fileIdArr = " + fileIdArr);
                SWHttpApi.shareToPaipai(callBack, user.getId(),
                        holderBean.getHolderId(), fileIdArr, title, content);
            }
        });
        alertDialog = new CustomAlertDialog(context) {
            @Override
            public void onRightBtnClick() {
                SWHttpApi.deleteBabyPicture(callBack, user.getId(), holderBean.getHolderId(),
                        fileIdArr);
            }
        };
        alertDialog.setCusTitle(R.string.confirm_Delete)
                .setLeftBtnText(R.string.cancel)
                .setRightBtnText(R.string.sos_number_delete);
    }

    @OnClick({ R.id.act_baby_single_picture, R.id.single_picture_delete,
            R.id.single_picture_download, R.id.share_layout, R.id.single_picture_zone })
    @Override
    public void onClick(View view) {
        // Clicking the root layout closes the viewer, as does a tap on a page through the listener
        // set in instantiateItem.
        switch (view.getId()) {
            case R.id.act_baby_single_picture:
                finish();
                break;
            case R.id.share_layout:
                share();
                break;
            case R.id.single_picture_zone:
                // Sharing here puts the picture in the baby zone, with a title and a text.
                shareDialog.show();
                break;
            case R.id.single_picture_download:
                // Uses the current fileId and fileUrl; the completion listener only shows a toast
                // and does not use the saved path.
                GlideUtil.downloadImage(context, fileId, fileUrl,
                        new GlideUtil.OnDownloadListener() {
                            @Override
                            public void onDownloadComplete(String path) {
                                Toast.makeText(context, R.string.sucess,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                break;
            case R.id.single_picture_delete:
                // Delete waits for confirmation; the dialog's right button sends the request.
                alertDialog.show();
                break;
        }
    }

    private void share() {
        // Passes the current picture as a one-item list; no "shareType" extra is set, so
        // PreviewPictureActivity falls back to type 0 and its chooser is not limited to one app.
        ArrayList<String> shareList = new ArrayList<String>();
        shareList.add(fileUrl);
        Intent intent = new Intent();
        intent.putStringArrayListExtra("shareList", shareList);
        intent.setClass(this, PreviewPictureActivity.class);
        startActivity(intent);
    }

    private class ImagePagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

        @Override
        public int getCount() {
            return dayPictureList != null ? dayPictureList.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the prebuilt view itself as the page key, which is why isViewFromObject
            // compares by identity.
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
            View gv = viewList.get(position);
            // Only detaches the view; it stays in viewList with its image, so returning to that
            // page attaches it again.
            pager.removeView(gv);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Refreshes fileId, fileUrl and fileIdArr for the newly visible page.
            updateData(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private void updateData(int position) {
        DayPictureBean bean = dayPictureList.get(position);
        fileId = bean.getFileId();
        fileUrl = bean.getUrl();
        // Wraps the single id as a one-element bracketed list, e.g. file id 57 gives "[57]", the
        // form that both share and delete send.
        fileIdArr = "[" + bean.getFileId() + "]";
    }

    /**
     * Successful results are acted on. Failures show the returned error message.
     */
    class DataCallBack extends BaseApi.SampleCallback {
        @Override
        public void onApiResult(boolean status, String errMsg, ApiEnum apiInt,
                                ReturnBean<?> data, Object attachMsg) {
            if (status) {
                switch (apiInt) {
                    // On share success the server's object is passed as a PaipaiPictureBean to
                    // BabyCenterActivity; this viewer is not finished and stays behind it.
                    case SHARE_TO_PAIPAI:
                        Toast.makeText(context, R.string.sucess,
                                Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(context, BabyCenterActivity.class).putExtra("PaipaiPictureBean", (PaipaiPictureBean) data.getObject()));
                        break;
                    case DELETE_BABY_PICTURE:
                        Toast.makeText(context, R.string.sucess,
                                Toast.LENGTH_SHORT).show();
                        // Result code 1002 is what the caller receives after a successful delete,
                        // with the position of the picture deleted. The viewer then closes because
                        // the shown picture is gone.
                        setResult(BabyPictureActivity.DELETE_CODE, new Intent().putExtra("position", pager.getCurrentItem()));
                        finish();
                        break;
                }
            } else {
                Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
                switch (apiInt) {
                    case DELETE_BABY_PICTURE:
                        break;
                }
            }
        }
    }

    private void log(String text) {
        Log.e("BabySinglePicture", text);
    }

}
