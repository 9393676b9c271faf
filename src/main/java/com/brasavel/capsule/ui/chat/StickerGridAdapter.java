/*
 * Supplies one page of a sticker grid for an AdapterView and sends the tapped sticker as a chat
 * message. The page offset pagerIndex × pagerSize maps each cell to a code from getItem and to a
 * drawable from getItemId. Both use the sticker_2 codes and list when androidDeviceFlag is set,
 * and the sticker_1 ones otherwise. onItemClick wraps the code in a ChatMsgBean from the current
 * user to the holder, uploads it through AmrManager.uploadExpre and notifies the listener.
 */
package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.constants.DeviceType;
import com.brasavel.utils.CommonUtils;

import java.util.Locale;

public class StickerGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private Context context;
    private User currentUser;
    private HolderBean currentHolder;
    boolean androidDeviceFlag;
    private StickerAdapterOnItemClickListener onItemClickListener;
    /**
     * Zero-based page number and cells per page; every page reports pagerSize cells, so the chosen
     * sticker list must hold (pagerIndex + 1) × pagerSize entries.
     */
    int pagerIndex = 0;
    int pagerSize = 8;

    /**
     * 表情
     *
     * @param context
     * @param currentUser
     * @param currentHolder
     */
    public StickerGridAdapter(Context context, User currentUser, HolderBean currentHolder) {
        // Defaults to page 0 with 8 cells; androidDeviceFlag is not set here and stays false, so
        // codes are plain numbers and drawables come from sticker_1_list.
        this.context = context;
        this.currentUser = currentUser;
        this.currentHolder = currentHolder;
        pagerIndex = 0;
        pagerSize = 8;
    }

    /**
     * @param context
     * @param currentUser
     * @param currentHolder
     * @param pagerIndex    第几页
     * @param pagerSize     每页有几个
     */
    public StickerGridAdapter(Context context, User currentUser, HolderBean currentHolder, int pagerIndex, int pagerSize) {
        this.context = context;
        this.currentUser = currentUser;
        this.currentHolder = currentHolder;
        this.pagerIndex = pagerIndex;
        this.pagerSize = pagerSize;
        androidDeviceFlag = DeviceType.DEVICE_TYPE_K8C.equals(this.currentHolder.getDevicetype());
    }

    public void setOnItemClickListener(StickerAdapterOnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getCount() {
        return pagerSize;
    }

    @Override
    public String getItem(int position) {
        // 1-based sticker number across pages: page 1 of size 8 at position 0 gives 9, returned as
        // "209" when androidDeviceFlag is set and as "9" otherwise.
        int i = pagerIndex * pagerSize + position + 1;
        return androidDeviceFlag ? String.format(Locale.getDefault(), "2%02d", i) : i + "";
    }

    @Override
    public long getItemId(int position) {
        // Same offset without the +1, so the example above reads index 8 of the chosen list; the
        // value is a drawable resource id.
        return androidDeviceFlag ? ChatDatabase.sticker_2_list[pagerIndex * pagerSize + position] : ChatDatabase.sticker_1_list[pagerIndex * pagerSize + position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is not reused; the minimum height
        // of dip2px(60) sets each cell's height.
        View view = LayoutInflater.from(context).inflate(R.layout.chat_expression_item, null);
        ImageView getViewLinear = (ImageView) view.findViewById(R.id.ivExpre);
        getViewLinear.setImageResource((int) getItemId(position));
        view.setMinimumHeight(CommonUtils.dip2px(context, 60));
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        long now = System.currentTimeMillis();
        ChatMsgBean msgBean = new ChatMsgBean();
        msgBean.setMsgTime(now);
        // The code from getItem, already a String, becomes the message body.
        msgBean.setMsg(getItem(position).toString());
        if (androidDeviceFlag)
            msgBean.setMsgType(ChatDatabase.MSG_TYPE_STICKER); // 2.x表情，安卓
        else
            msgBean.setMsgType(ChatDatabase.MSG_TYPE_EXPRE); // 1.x表情，Ios
        msgBean.setFrom(String.valueOf(currentUser.getId()));
        msgBean.setTo(String.valueOf(currentHolder.getHolderId()));
        AmrManager manager = AmrManager.getManager(context);
        // The message is handed off with androidDeviceFlag and false, and only then is the
        // listener notified.
        manager.uploadExpre(msgBean, androidDeviceFlag, false);
        if (onItemClickListener != null)
            onItemClickListener.onStickerItemClick();
    }

    public interface StickerAdapterOnItemClickListener {
        void onStickerItemClick();
    }
}
