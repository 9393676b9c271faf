/*
 * Backs a 20-cell RecyclerView emoji keyboard that edits and sends the contents of a given
 * EditText. Cells 0–17 show drawables from ChatDatabase.emoji_list, cell 18 is a delete key and
 * cell 19 is a send button. onBindViewHolder routes every click through the shared
 * mOnItemClickListener, which appends a scaled emoji ImageSpan, deletes, or sends. The adapter
 * also serves as an editor-action listener, so the soft keyboard's Send action reaches sendInput
 * as well. sendInput picks the emoji or text message type, and sendMsg builds a ChatMsgBean from
 * the current user to the holder and hands it to AmrManager.uploadExpre.
 */
package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.constants.DeviceType;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.EmojiFilter;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;

import java.util.Locale;

public class EmojiGridAdapter extends RecyclerView.Adapter<EmojiGridAdapter.ViewHolder> implements TextView.OnEditorActionListener {
    private Context context;
    private User currentUser;
    private HolderBean currentHolder;
    /**
     * True when the holder's device type equals DeviceType.DEVICE_TYPE_K8C; it is passed to
     * uploadExpre with every message this adapter sends.
     */
    boolean androidDeviceFlag;
    private LayoutInflater mInflater;
    private EditText inputText;
    private EmojiAdapterOnItemClickListener onItemClickListener;
    /**
     * View types: TYPE_IV for emoji cells 0–17, TYPE_DEL for cell 18 and TYPE_BT for the send cell
     * 19.
     */
    private static final int TYPE_IV = 0;
    private static final int TYPE_DEL = 1;
    private static final int TYPE_BT = 2;


    public EmojiGridAdapter(Context context, User currentUser, HolderBean currentHolder, EditText inputText) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.currentUser = currentUser;
        this.currentHolder = currentHolder;
        this.inputText = inputText;
        androidDeviceFlag = DeviceType.DEVICE_TYPE_K8C.equals(this.currentHolder.getDevicetype());
    }

    public void setOnItemClickListener(EmojiAdapterOnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        // 18 emoji cells plus the delete cell and the send cell; emoji_list must hold at least 18
        // entries, since getItemId and the click handler index it by position.
        return 20;
    }

    /**
     * Emoji code for a cell is the digit 1 followed by the two-digit 1-based position, so position
     * 0 gives 101 and position 17 gives 118; the delete and send cells give an empty string.
     */
    public String getItem(int position) {
        if (position >= 0 && position < 18) {
            return String.format(Locale.getDefault(), "1%02d", position + 1);
        } else
            return "";
    }

    @Override
    public int getItemViewType(int position) {
        return position < 18 ? TYPE_IV : position == 18 ? TYPE_DEL : TYPE_BT;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemLayout;
        ViewHolder holder;
        if (viewType == TYPE_IV) {
            itemLayout = LayoutInflater.from(context).inflate(R.layout.chat_expression_item, null);
            holder = new ViewHolder(itemLayout, TYPE_IV);
        } else if (viewType == TYPE_DEL) {
            // The delete cell reuses the emoji layout and is built as TYPE_IV, so its holder
            // points at the ImageView ivExpre, which onBindViewHolder casts to ImageView.
            itemLayout = LayoutInflater.from(context).inflate(R.layout.chat_expression_item, null);
            holder = new ViewHolder(itemLayout, TYPE_IV);
        } else {
            itemLayout = LayoutInflater.from(context).inflate(R.layout.grid_bt_send_emoji, null);
            holder = new ViewHolder(itemLayout, TYPE_BT);
        }
        return holder;
    }

    /**
     * itemView here is a separate field that hides RecyclerView.ViewHolder.itemView: it holds the
     * inner ivExpre or btSend view rather than the inflated root, and click listeners are set on
     * that inner view.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View itemView;

        public ViewHolder(View itemView, int itemType) {
            super(itemView);
            if (itemType == TYPE_IV) {
                this.itemView = itemView.findViewById(R.id.ivExpre);
            } else {
                this.itemView = itemView.findViewById(R.id.btSend);
            }
        }
    }

    /**
     * Single handler for every cell click, choosing its action by the view type of the clicked
     * position.
     */
    private OnItemClickLitener mOnItemClickListener = new OnItemClickLitener() {
        @Override
        public void onItemClick(View view, int position) {

            if (getItemViewType(position) == TYPE_DEL) {

                // Delete key: when the text holds any ImageSpan, the whole range of the last span
                // in the array getSpans returns is removed, so one emoji code and its comma go at
                // once. With no spans, the one character before the cursor is deleted, and nothing
                // happens when the cursor is at the start.
                Spanned s = inputText.getEditableText();
                ImageSpan[] imageSpan = s.getSpans(0, s.length(), ImageSpan.class);
                if (imageSpan == null || imageSpan.length <= 0) {
                    int selection = inputText.getSelectionStart();
                    //如果光标位置大于0，
                    if (selection > 0) {
                        inputText.getText().delete(selection - 1, selection);
                    }
                } else {
                    int start = s.getSpanStart(imageSpan[imageSpan.length - 1]);

                    int end = s.getSpanEnd(imageSpan[imageSpan.length - 1]);
                    Editable et = inputText.getText();
                    et.delete(start, end);
                }
            } else if (getItemViewType(position) == TYPE_IV) {
                // Emoji key: blanks are stripped before the check, and if
                // EmojiFilter.isWherecomEmoji rejects the current text, the field is cleared
                // first, so the emoji is not appended after text the filter rejects.
                String temp = StringUtil.replaceBlank(inputText.getText().toString());

                if (!EmojiFilter.isWherecomEmoji(temp)) {
                    inputText.setText("");
                }
                // If the drawable cannot be decoded, nothing is appended.
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), ChatDatabase.emoji_list[position]);
                //判断图片是否为空
                if (bitmap != null) {
                    // 获得图片的宽高
                    int rawHeigh = bitmap.getHeight();
                    int rawWidth = bitmap.getWidth();
                    // 设置想要的大小
                    int newHeight = CommonUtils.dip2px(context, 25);
                    int newWidth = CommonUtils.dip2px(context, 25);
                    // 计算缩放比例
                    float heightScale = ((float) newHeight) / rawHeigh;
                    float widthScale = ((float) newWidth) / rawWidth;

                    // 默认有优化质量功能，开启过滤
                    Matrix matrix = new Matrix();
                    matrix.postScale(widthScale, heightScale);
                    Bitmap newBitMap = Bitmap.createBitmap(bitmap, 0, 0, rawWidth, rawHeigh, matrix, true);
                    ImageSpan span = new ImageSpan(context, newBitMap);
                    // The span covers characters 0 to 3, the three-digit code and its trailing
                    // comma, as in "101,", so the field's text stays a list of codes while the
                    // image is shown.
                    SpannableString spannableString = new SpannableString(getItem(position) + ",");
                    spannableString.setSpan(span, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    inputText.append(spannableString);
                }
            } else if (getItemViewType(position) == TYPE_BT) {
                // Send cell: non-empty text is sent through sendInput, then the field is cleared
                // and the listener is told, even when nothing was sent.
                String msg = inputText.getText().toString();
                if (!StringUtil.isEmpty(msg)) {
                    sendInput(msg);
                }
                inputText.setText("");
                if (onItemClickListener != null)
                    onItemClickListener.onEmojiItemClick();
            }
        }
    };

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        // Emoji and delete cells get a fresh 40dp square layout on every bind; the send cell keeps
        // its own layout.
        LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(CommonUtils.dip2px(context, 40), CommonUtils.dip2px(context, 40));

        if (getItemViewType(position) == TYPE_IV) {
            final ImageView ivExpre = (ImageView) viewHolder.itemView;
            ivExpre.setLayoutParams(btnLayoutParams);
            ivExpre.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // getItemId returns the drawable resource id for emoji positions, so the cast gives
            // the image to show.
            ivExpre.setImageResource((int) getItemId(position));
            ivExpre.setPadding(5, 5, 5, 5);
            ivExpre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured at bind time, so a click reports the position this cell
                    // was last bound for.
                    mOnItemClickListener.onItemClick(ivExpre, position);
                }
            });
        } else if (getItemViewType(position) == TYPE_DEL) {
            final ImageView ivExpre = (ImageView) viewHolder.itemView;
            ivExpre.setLayoutParams(btnLayoutParams);
            ivExpre.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ivExpre.setImageResource(R.drawable.btn_chat_delete);
            ivExpre.setPadding(5, 5, 5, 5);
            ivExpre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(ivExpre, position);
                }
            });
        } else {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    mOnItemClickListener.onItemClick(viewHolder.itemView, position);
                }
            });
        }
    }

    @Override
    public long getItemId(int position) {
        // Drawable resource id for emoji positions 0–17; the delete and send cells return their
        // own position, 18 or 19, as the id.
        return position < 18 ? ChatDatabase.emoji_list[position] : position;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only IME_ACTION_SEND is handled, yet the method returns true for every action, so all
        // editor actions are consumed.
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEND:
                //输入法绑定的是“发送”按钮事件
                String msg = inputText.getText().toString();
                if (!StringUtil.isEmpty(msg)) {
                    // Unlike the send cell, this path refuses text for which
                    // EmojiFilter.containsEmoji is true: it shows a toast and leaves the text in
                    // place.
                    if (EmojiFilter.containsEmoji(msg)) {
                        ToastUtil.show(context, R.string.chatContainsEmoji);
                    } else {
                        inputText.setText("");
                        sendInput(msg);
                    }
                }
                // The listener is told after any Send action, whether or not a message went out.
                if (onItemClickListener != null)
                    onItemClickListener.onEmojiItemClick();
                break;
            default:
                break;
        }
        return true; // 消耗掉事件
    }

    /**
     * Input made only of emoji codes goes as an emoji message, any other input as text.
     */
    private void sendInput(String msg) {
        String temp = StringUtil.replaceBlank(msg);
        if (EmojiFilter.isWherecomEmoji(temp)) {
            // Emoji input carries a comma after each code, so cutting at the last comma drops the
            // final one: "101,102," becomes "101,102". The original msg is cut, not the
            // blank-stripped copy.
            int i = msg.lastIndexOf(",");
            msg = msg.substring(0, i);
            sendMsg(msg, ChatDatabase.MSG_TYPE_EMOJI);
        } else {
            sendMsg(msg, ChatDatabase.MSG_TYPE_TEXT);
        }
    }

    private void sendMsg(String msg, int type) {
        // Each message is stamped with the current time, sent from the current user's id to the
        // holder's id, and handed to AmrManager.uploadExpre together with androidDeviceFlag and
        // false.
        long now = System.currentTimeMillis();
        ChatMsgBean msgBean = new ChatMsgBean();
        msgBean.setMsgTime(now);
        msgBean.setMsg(msg);
        msgBean.setMsgType(type);
        msgBean.setFrom(String.valueOf(currentUser.getId()));
        msgBean.setTo(String.valueOf(currentHolder.getHolderId()));
        AmrManager manager = AmrManager.getManager(context);
        manager.uploadExpre(msgBean, androidDeviceFlag, false);
    }

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }

    /**
     * Called after the send cell is tapped or the keyboard's Send action fires.
     */
    public interface EmojiAdapterOnItemClickListener {
        void onEmojiItemClick();
    }
}
