/*
 * Shows the pictures passed in "shareList" in a grid. When the title bar's right button is
 * pressed, it renders the whole grid into one bitmap, saves it as a JPEG under the app's SD
 * directory and offers it through a send chooser. The optional "shareType" extra selects an entry
 * in SHARE_APPS, which can limit the chooser to one app. The field bitmap keeps the rendered
 * result until onDestroy recycles it.
 */
package com.brasavel.capsule.ui.picture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.ScreenUtils;

import java.io.File;
import java.util.ArrayList;

public class PreviewPictureActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.share_picture_list)
    private GridView pictureList;
    private GridViewAdapter adapter;
    private Context context;
    private int imageWidth;
    private ArrayList<String> shareList;
    private Bitmap bitmap;
    private Typeface typeface;
    private String shareUrl = "http://show.example/?holderId=";
    private String contentUrl = "http://files.example/paipai/k7.json";
    private HolderBean holder;
    private User user;
    /** The app each "shareType" shares to: 1 WeChat chat, 2 WeChat Moments, 3 Weibo; 0 any app. */
    private static final String[] SHARE_APPS = {null, "com.tencent.mm", "com.tencent.mm", "com.sina.weibo"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithRightText(R.layout.act_preview_picture, R.string.preview,
                R.string.share, this, true);
        ViewUtils.inject(this);
        this.context = this;

        shareList = getIntent().getStringArrayListExtra("shareList");
        // Cell width is the screen width less 20 dp; for example, 1080 px at 3x density gives 1080
        // - 60 = 1020 px, and setLayout makes that 765 px high.
        imageWidth = ScreenUtils.getScreenWidth(context)
                - ScreenUtils.dpToPxInt(context, 20);

        user = App.getUser(context);
        holder = DBAdapter.getCurrentHolder(context);
        // The holder id is appended only when a current holder exists; otherwise shareUrl keeps
        // its base text.
        if (holder != null) {
            shareUrl = shareUrl + holder.getHolderId();
        }

        adapter = new GridViewAdapter();
        pictureList.setAdapter(adapter);

    }

    @OnClick(R.id.act_abs_btn_right)
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The right title-bar button, bound through @OnClick, starts rendering and sharing.
            case R.id.act_abs_btn_right:
                generatePicture();
                break;
        }
    }

    private void generatePicture() {
        // RGB_565 has no alpha and a new bitmap starts as zeros, which is black, so painting the
        // grid white first keeps its empty space white in the saved image.
        pictureList.setBackgroundColor(getResources().getColor(R.color.white));
        // This local bitmap hides the field of the same name; the local one is recycled at the end
        // of this method, and the field set below lives until onDestroy.
        Bitmap bitmap = Bitmap.createBitmap(pictureList.getWidth(),
                pictureList.getHeight(), Bitmap.Config.RGB_565);
        Canvas viewCanvas = new Canvas(bitmap);
        pictureList.draw(viewCanvas);
        this.bitmap = Bitmap.createBitmap(bitmap);
        // A millisecond timestamp names each file, so repeated shares write new files rather than
        // overwriting one.
        String filePath = App.getAppSDDir() + "/"
                + System.currentTimeMillis() + ".jpg";
        boolean bo = ImageUtils.writeToFile(filePath, this.bitmap, 100);
        // If the write fails, only an error is logged and nothing is sent.
        if (bo) {
            Uri uri = Uri.fromFile(new File(filePath));
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/*");
            intent.setPackage(SHARE_APPS[getIntent().getIntExtra("shareType", 0)]);
            startActivity(Intent.createChooser(intent, getString(R.string.share_to)));
        } else {
            LogUtils.e(getString(R.string.share_error));
        }
        bitmap.recycle();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    class GridViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Requires the "shareList" extra; the two viewers in this package each pass a
            // one-element list.
            return shareList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.listitem_gridview_share, parent, false);
                holder = new ViewHolder();
                holder.picture = (ImageView) convertView
                        .findViewById(R.id.gridView_share);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Loads the image and applies the 4:3 size on every bind, whether the row view is new
            // or recycled.
            String path = shareList.get(position);
            GlideUtil.showImage(context, path, holder.picture);
            setLayout(holder.picture);
            return convertView;
        }

        class ViewHolder {
            ImageView picture;
        }
    }

    private void setLayout(View v) {
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        layoutParams.width = imageWidth;
        layoutParams.height = imageWidth * 3 / 4;
        v.setLayoutParams(layoutParams);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    private void log(String text) {
        Log.e("PreviewPictureActivity", text);
    }
}
