/*
 * Shows a profile page for one PaipaiPictureBean passed in the intent: a header loaded through
 * getBabyCenterTop and a three-column picture grid fetched ten at a time through getBabyZoneList.
 * Both replies come back through onApiResult, which fills the header or appends to pictureList and
 * refreshes GridViewAdapter. Scrolling to the end requests the next page. Tapping a picture opens
 * CenterSinglePictureActivity for a result, and a DELETE_CODE result removes that entry. A favor
 * tap sends favorShowPicture with a per-row DataCallBack that updates the count in place.
 */
package com.brasavel.capsule.ui.picture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.BabyCenterTopBean;
import com.brasavel.capsule.bean.BabyZonePictureBean;
import com.brasavel.capsule.bean.PaipaiPictureBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.widget.LoadScrollView;
import com.brasavel.widget.MeasureGridView;
import com.brasavel.widget.imageview.CircleImageView;

import java.util.ArrayList;

public class BabyCenterActivity extends BaseActivity {
    private Activity context;
    private User user;
    /**
     * The next page to request. It goes up only after a successful list reply, so a failed request
     * asks for the same page again.
     */
    private int page = 1;
    private PaipaiPictureBean paipaiPictureBean;
    private ArrayList<BabyZonePictureBean> pictureList;

    @ViewInject(R.id.root_scrollView)
    private LoadScrollView scrollView;

    @ViewInject(R.id.baby_center_baby_avatar)
    private CircleImageView avatar;

    @ViewInject(R.id.baby_center_top_picture)
    private ImageView topPicture;

    @ViewInject(R.id.baby_center_picture_list)
    private MeasureGridView gridView;

    @ViewInject(R.id.footer_layout)
    private LinearLayout footerLayout;

    @ViewInject(R.id.baby_center_baby_name)
    private TextView babyName;

    @ViewInject(R.id.baby_center_baby_age)
    private TextView babyAge;

    @ViewInject(R.id.baby_center_baby_address)
    private TextView address;

    @ViewInject(R.id.baby_center_watch_number)
    private TextView viewNum;

    @ViewInject(R.id.baby_center_gap)
    private TextView gap;

    private GridViewAdapter adapter;

    /**
     * Pixel width of one grid cell, set in initData and applied to each picture by setLayout.
     */
    private int itemWidth;

    /**
     * Index of the last clicked grid item, the one the detail screen opens on.
     */
    private int position;

    /**
     * Used as the request code when opening the detail screen and also as the result code that
     * onActivityResult treats as a delete.
     */
    public static final int DELETE_CODE = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_baby_center, R.string.app_name, true);
        ViewUtils.inject(this);
        context = this;
        paipaiPictureBean = (PaipaiPictureBean) getIntent().getSerializableExtra("PaipaiPictureBean");
        // Only the title is guarded here. The requests below read paipaiPictureBean
        // unconditionally.
        if (paipaiPictureBean != null) {
            setTitle(paipaiPictureBean.getName());
        }
        // initData must run first because it sets user, which both requests read. initView must
        // also precede them so the adapter exists when replies arrive.
        initData();
        initView();
        loadMoreData();
        SWHttpApi.getBabyCenterTop(this, user.getId(), paipaiPictureBean.getPaipaiId(), paipaiPictureBean.getFileId());
    }

    private void initData() {
        user = App.getUser(context);
        pictureList = new ArrayList<>();
        int ScreenWidth = ScreenUtils.getScreenWidth(context);
        // Three columns share the screen minus 40 dp. On a 1080 px screen at density 3, 40 dp is
        // 120 px, giving (1080 - 120) / 3 = 320 px per cell.
        itemWidth = (ScreenWidth - ScreenUtils.dpToPxInt(context, 40)) / 3;
    }

    private void initView() {
        scrollView.setLoadDataListener(new LoadScrollView.OnLoadDataListener() {
            @Override
            public void onLoadMore() {
                // Marks the scroll view as loading and shows the footer. The list branch of
                // onApiResult undoes both.
                scrollView.setLoading(true);
                setLoadFinished(false);
                loadMoreData();
            }
        });
        // The footer starts hidden. Only an in-flight load-more shows it.
        footerLayout.setVisibility(View.GONE);
        adapter = new GridViewAdapter();
        gridView.setAdapter(adapter);
    }

    private void loadMoreData() {
        // Requests the current page with a page size of 10.
        SWHttpApi.getBabyZoneList(this, user.getId(), paipaiPictureBean.getPaipaiId(), page, 10);
    }

    /**
     * true hides the loading footer and false shows it.
     */
    private void setLoadFinished(boolean finished) {
        if (finished) {
            footerLayout.setVisibility(View.GONE);
        } else {
            footerLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiInt, ReturnBean<?> result, Object tag) {
        if (success) {
            switch (apiInt) {
                case GET_BABY_ZONE_LIST:
                    // Advances the page before appending, so the next scroll request fetches the
                    // following page.
                    page++;
                    ArrayList<BabyZonePictureBean> list = (ArrayList<BabyZonePictureBean>) result.getObject();
                    pictureList.addAll(list);
                    scrollView.setLoading(false);
                    setLoadFinished(true);
                    adapter.notifyDataSetChanged();
                    break;
                case BABY_CENTER_TOP:
                    BabyCenterTopBean babyCenterTopBean = (BabyCenterTopBean) result.getObject();
                    setTopData(babyCenterTopBean);
                    break;
                default:
                    break;
            }
        }
    }

    private void setTopData(BabyCenterTopBean bean) {
        GlideUtil.showImage(this, bean.getUrl(), topPicture);
        GlideUtil.showImage(this, bean.getAvatar(), avatar, R.drawable.icon_default_avatar);
        babyName.setText(bean.getName());
        String ageStr = "";
        if (bean.getAge() != 0) {
            ageStr = bean.getAge() + "岁";
        } else {
            // An age of 0 leaves the age text empty and hides the gap view next to it. A nonzero
            // age gets a unit suffix.
            gap.setVisibility(View.GONE);
        }
        babyAge.setText(ageStr);
        address.setText(bean.getDesc());
        viewNum.setText(String.valueOf(bean.getVeiwNum()));
    }

    private class GridViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reports 0 while pictureList is null.
            return pictureList != null ? pictureList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the index itself, not the bean.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and attaches a ViewHolder only for new rows. Recycled rows reuse theirs
            // from the view tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.listitem_gridview_baby_center, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            BabyZonePictureBean bean = pictureList.get(position);
            holder.pictureName.setText(bean.getTitle());
            GlideUtil.showImage(context, bean.getThumbnailUrl(), holder.picture);
            // Counts above 10000 show as "10000+", so 10000 shows as "10000" and 10001 as
            // "10000+".
            holder.favorSum.setText(bean.getZanNum() > 10000 ? "10000+" : String.valueOf(bean.getZanNum()));
            holder.favorIv.setImageResource(bean.isUpvote() ? R.drawable.icon_favor_small_pressed : R.drawable.icon_favor_small_normal);
            // Stores the row index on the reused view so ViewHolder.onClick finds the bean for the
            // row now shown, not the one the view was first built for.
            holder.pictureName.setTag(position);
            // A new callback is bound to each row and index on every bind, so favor replies update
            // that row.
            holder.callBack = new DataCallBack(holder, position);
            setLayout(holder.picture);
            return convertView;
        }

        /**
         * On a successful favor reply it adds one to the stored count, marks the bean upvoted and
         * redraws only this holder's count and icon, applying the same 10000+ cap as getView.
         */
        class DataCallBack extends BaseApi.SampleCallback {
            private ViewHolder holder;
            private int position;

            public DataCallBack(ViewHolder holder, int position) {
                this.holder = holder;
                this.position = position;
            }

            @Override
            public void onApiResult(boolean success, String msg, ApiEnum apiInt, ReturnBean<?> result, Object tag) {
                if (success) {
                    switch (apiInt) {
                        case FAVOR_SHOW_PICTURE:
                            int num = pictureList.get(position).getZanNum() + 1;
                            pictureList.get(position).setZanNum(num);
                            pictureList.get(position).setUpvote(true);
                            holder.favorSum.setText(pictureList.get(position).getZanNum() > 10000 ? "10000+" : String.valueOf(pictureList.get(position).getZanNum()));
                            holder.favorIv.setImageResource(R.drawable.icon_favor_small_pressed);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Looks up the row's views once and makes itself the click listener for the picture, the
         * favor icon and the count. Clicks read the row index from the tag set in getView.
         */
        class ViewHolder implements View.OnClickListener {
            TextView pictureName;
            ImageView picture;
            ImageView favorIv;
            TextView favorSum;
            DataCallBack callBack;

            public ViewHolder(View view) {
                pictureName = (TextView) view.findViewById(R.id.picture_name);
                picture = (ImageView) view.findViewById(R.id.gridView_picture);
                favorIv = (ImageView) view.findViewById(R.id.image_favor);
                favorSum = (TextView) view.findViewById(R.id.favor_sum);
                picture.setOnClickListener(this);
                favorIv.setOnClickListener(this);
                favorSum.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Also sets the activity's position field, the entry the detail screen opens on.
                position = (int) pictureName.getTag();
                BabyZonePictureBean bean = pictureList.get(position);
                switch (v.getId()) {
                    case R.id.gridView_picture:
                        Intent intent = new Intent();
                        intent.setClass(context, CenterSinglePictureActivity.class);
                        intent.putExtra("pictureList", pictureList);
                        intent.putExtra("position", position);
                        // The detail screen gets the whole list and the start index. It reports a
                        // deletion by returning DELETE_CODE.
                        context.startActivityForResult(intent, DELETE_CODE);
                        break;
                    // The icon and the count text send the same favor request.
                    case R.id.image_favor:
                        SWHttpApi.favorShowPicture(callBack, user.getId(),
                                String.valueOf(bean.getPaipaiId()), bean.getFileId());
                        break;
                    case R.id.favor_sum:
                        SWHttpApi.favorShowPicture(callBack, user.getId(),
                                String.valueOf(bean.getPaipaiId()), bean.getFileId());
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches on resultCode, not requestCode. A result of 0 does nothing. DELETE_CODE removes
        // the entry at the returned "position" extra, falling back to the last clicked index, and
        // needs data to be non-null.
        switch (resultCode) {
            case 0:
                break;
            case DELETE_CODE:
                log("remove");
                pictureList.remove(data.getIntExtra("position", position));
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Gives the view the cell width and a 4:3 height, e.g. 320 x 240.
     */
    private void setLayout(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = itemWidth * 3 / 4;
        params.width = itemWidth;
        view.setLayoutParams(params);
    }

    /**
     * Writes at error level under the BabyCenterActivity tag.
     */
    private void log(String text){
        Log.e("BabyCenterActivity",text);
    }
}
