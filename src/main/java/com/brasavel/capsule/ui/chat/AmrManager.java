/*
 * Keeps a user's chat with one friend in step between the server and a per-pair ChatDatabase, and
 * moves the voice and image files those messages carry. Incoming messages are fetched after the
 * newest stored msg_id and inserted. Audio and image messages are then handed to DownloadTask jobs
 * on a cached thread pool, with one job per URL. An outgoing message is first inserted as sending.
 * A file message is uploaded, and the returned URL is then sent as the message text; other
 * messages are sent directly. The send callbacks then set the row's final state, finding it by
 * local path or by time and text. A 401 from the upload fetches a new token and retries the
 * upload.
 */
package com.brasavel.capsule.ui.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.FileApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.JsonUtil;
import com.brasavel.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 录音下载管理类
 */
public class AmrManager {

    /**
     * Overwritten with each token received in the GET_QINIU_TOKEN branch, which also stores it in
     * shared preferences under "uptoken".
     */
    private static String token = "";

    /**
     * onSendMessage fires before each send or upload attempt. onSendMessageSuccess fires after any
     * outgoing row update, whether it succeeded or failed. onGetMessage fires when incoming rows
     * are added or updated.
     */
    interface SendMessageListener {

        void onSendMessage();

        void onSendMessageSuccess();

        void onGetMessage();
    }

    /**
     * Created once by getManager and passed to DownloadTask and the send callbacks so that results
     * come back to this single instance.
     */
    private static AmrManager sManager;
    /**
     * Static, so only one listener exists for the whole process; each call to
     * setSendMessageListener replaces the previous one.
     */
    private static SendMessageListener sml;

    public void setSendMessageListener(SendMessageListener sml) {
        this.sml = sml;
    }

    /**
     * Double-checked creation: only the first caller's context is kept, and contexts passed on
     * later calls are ignored.
     */
    public static AmrManager getManager(Context ctx) {
        if (sManager == null) {
            synchronized (AmrManager.class) {
                if (sManager == null) {
                    sManager = new AmrManager(ctx);
                }
            }
        }
        return sManager;
    }

    /**
     * Static so that the static deleteMessage can open databases; it is set only in the
     * constructor, so getManager must have run before deleteMessage is called.
     */
    private static Context mContext;
    /**
     * A cached pool starts threads as needed, so several downloads can run at once.
     */
    private ExecutorService mExecutor;

    /**
     * Always bound to the main looper; it is given to each DownloadTask.
     */
    private Handler mHandler;

    //保存正在下载任务的列表,以URL为键
    private HashMap<String, DownloadTask> mTaskMap = new HashMap<String, DownloadTask>();

    private AmrManager(Context mCtx) {
        this.mContext = mCtx;

        mExecutor = Executors.newCachedThreadPool();
        // The no-argument Handler uses the calling thread's looper, so it is used only when
        // already on the main thread; otherwise the main looper is passed explicitly.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            mHandler = new Handler();
        } else { // create new handler
            mHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * 获取语聊列表
     */
    public void getChatMsgList(String friend) {
        // Returns without a request if no user is logged in or the friend id is "0". A friend id
        // that cannot be parsed is sent as 0L.
        User user = App.getUser(mContext);
        if (user == null || "0".equals(friend)) {
            return;
        }
        String lastMsgId = queryFriendLastMsgId(String.valueOf(user.getId()), String.valueOf(friend));
        // gen3 is false, so the callback forces every returned message to MSG_TYPE_AMR before
        // storing it.
        SWHttpApi.getChatList(new GetChatListCallback(this, String.valueOf(user.getId()), friend, false), user.getId(), StringUtil.toLong(friend, 0L), lastMsgId, 100, 1);
    }

    /**
     * 获取语聊列表,gen3设备接口
     */
    public void getChatMsgList2(String friend) {
        User user = App.getUser(mContext);
        if (user == null || "0".equals(friend)) {
            return;
        }
        String lastMsgId = queryFriendLastMsgId(String.valueOf(user.getId()), String.valueOf(friend));
        // gen3 is true, so the message types returned by the server are kept.
        SWHttpApi.getChatList2(new GetChatListCallback(this, String.valueOf(user.getId()), friend, true), user.getId(), StringUtil.toLong(friend, 0L), lastMsgId);
    }

    /**
     * Counts the rows whose state is the literal 3; only msg_id is selected because just the row
     * count is needed.
     */
    public long countUnreadMsg(String user, String friend) {
        ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, user, friend);

        Cursor cursor = db.query(new String[]{"msg_id"}, "state=?", new String[]{"3"}, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * 查询最近聊天记录
     */
    private String queryFriendLastMsgId(String user, String friend) {
        // Returns the msg_id of the newest row by time, or "" when the table is empty.
        String msgId = "";
        ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, user, friend);

        //查询最近是否有聊天记录
        Cursor cursor = db.query(new String[]{"msg_id"}, null, null, "time DESC limit " + 2, null);
        // "limit 2" is appended to the order clause, but only the first, newest row is read.
        if (cursor.moveToNext()) {
            msgId = cursor.getString(cursor.getColumnIndex("msg_id"));
        }
        cursor.close();
        // Outgoing rows are inserted without msg_id until the server confirms them. If the newest
        // row is such a row, the column is null and "" is returned.
        if (msgId == null) {
            msgId = "";
        }
        return msgId;
    }

    /**
     * 下载任务
     */
    public void download(ChatMsgBean bean) {
        // Does nothing without a bean or a download URL.
        if (bean == null || TextUtils.isEmpty(bean.getUrl())) {
            return;
        }

        // Non-null only when the row for this msg_id has a stored path and that file exists on
        // disk.
        String msg = checkFileExists(bean);
        // A second call with the same URL while a task is still in mTaskMap starts nothing.
        // removeDownloadTask frees the URL so it can be downloaded again.
        if (StringUtil.isEmpty(msg)) {
            //判断是否已经提交过下载请求
            DownloadTask task = mTaskMap.get(bean.getUrl());
            if (task == null) {
                //没有下载请求，提交一个
                task = new DownloadTask(bean, mHandler, sManager);
                mExecutor.submit(task);
                //保存到任务列表中
                mTaskMap.put(bean.getUrl(), task);
            }
        } else {
            // The file is already present, so its duration is read from it, falling back to 0 on
            // IOException. updateInMessageById then divides this by 1000 and rounds up, so a value
            // of 3200 is stored as 4.
            int awkenedLength = 0;
            try {
                awkenedLength = (int) AmrRecorder.getAmrDuration(new File(msg));
            } catch (IOException e) {
                e.printStackTrace();
            }
            bean.setLength(awkenedLength);
            LogUtils.e("文件已经下载，不需要重新下载，直接更新状态");
            //更新聊天状态
            updateInMessageById(bean);
        }
    }

    /*
     * 检查映射文件是否存在,存在返回文件路径
	 */
    private String checkFileExists(ChatMsgBean bean) {
        // Reads only the first row matching msg_id. An empty path or a missing file yields null,
        // which makes download start a new task.
        String path = null;
        ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, bean.getFrom(), bean.getTo());
        if (db != null) {
            String url = "";
            //查询下载路径是否存在,存在返回保存路径
            Cursor cursor = db.query(new String[]{"_id", "path"}, "msg_id = ?",
                    new String[]{bean.getMessageId()}, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    url = cursor.getString(cursor.getColumnIndex("path"));
                }
                cursor.close();
            }
            //验证下载路径是否存在
            if (!TextUtils.isEmpty(url) && new File(url).exists()) {
                path = url;
            }
        }
        return path;
    }

    /**
     * 发送语音聊天
     */
    public void uploadAmr(final ChatMsgBean msgBean, boolean gen3, boolean resend) {
        // A resend reuses the row saved on the first attempt, so no second row is inserted.
        if (!resend) {
            //保存聊天信息到数据库
            saveOutMessageToDb(msgBean);
        }

        if (sml != null) {
            sml.onSendMessage();
        }

        // The local path is passed for both string arguments. SendFileCallback continues the flow
        // by sending the message with the uploaded URL.
        FileApi.uploadFileAsync(new SendFileCallback(msgBean, gen3), msgBean.getPath(), msgBean.getPath());
    }

    /**
     * 发送信令
     */
    public void uploadExpre(final ChatMsgBean msgBean, boolean gen3, boolean resend) {
        // Same flow as uploadAmr without a file upload; the bean is sent directly through the gen3
        // or older endpoint.
        if (!resend) {
            saveOutMessageToDb(msgBean);
        }
        if (sml != null) {
            sml.onSendMessage();
        }

        if (gen3) {
            SWHttpApi.sendChatMsg2(new SendChatMsgCallback(sManager, msgBean, true), msgBean);
        } else {
            SWHttpApi.sendChatMsg(new SendChatMsgCallback(sManager, msgBean, false), msgBean);
        }
    }

    /**
     * 保存聊天信息到数据库
     *
     * @param bean 语聊消息类
     */
    private boolean saveOutMessageToDb(ChatMsgBean bean) {
        // The row gets no msg_id. updateOutMessageByPath or updateOutMessageByTimeAndMsg later
        // finds it and writes the server id. Returns false only when no database is available.
        ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, bean.getFrom(), bean.getTo());
        if (db == null) {
            return false;
        }

        ContentValues cv = new ContentValues();
        cv.put("direction", ChatDatabase.ChatConstants.DIRECTION_OUT);
        cv.put("time", bean.getMsgTime());
        cv.put("path", bean.getPath());
        cv.put("length", bean.getLength());
        cv.put("type", bean.getMsgType());
        cv.put("msg", bean.getMsg());
        cv.put("state", ChatDatabase.ChatConstants.STATE_SENDING);
        db.insert(cv);
        return true;
    }

    /**
     * 更新聊天状态
     */
    public void updateMessageStateById(String user, String friend, String msgId, int status) {
        // Matches rows by the server's msg_id; the long overload below matches by the local _id
        // key instead.
        ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, user, friend);
        if (db == null) {
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put("state", status);
        db.update(cv, "msg_id = ?", new String[]{msgId});
    }

    /**
     * 更新聊天状态
     */
    public void updateMessageStateById(String user, String friend, long msgId, int status) {
        ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, user, friend);
        if (db == null) {
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put("state", status);
        // Selection arguments must be strings, so the numeric _id is concatenated into one.
        db.update(cv, "_id = ?", new String[]{"" + msgId});
    }

    /**
     * Removes the whole table for this user and friend pair, not just its rows.
     */
    public void clearMessage(String user, String friend) {
        ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, user, friend);
        if (db == null) {
            return;
        }
        db.dropTable();
    }

    /**
     * 保存聊天信息到数据库
     *
     * @param bean 语聊消息类
     */
    private boolean saveInMessageToDb(ChatMsgBean bean) {
        // Stores a message received from the server, keyed by its server msg_id.
        ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, bean.getFrom(), bean.getTo());
        if (db == null) {
            return false;
        }

        ChatMsgBean.MessageDetail detail = null;
        // Only these four types carry JSON in msg that is parsed into MessageDetail. All other
        // types keep msg as raw text only.
        if (bean.getMsgType() == ChatDatabase.MSG_TYPE_SOS_ADDRESS || bean.getMsgType() == ChatDatabase.MSG_TYPE_OUT_SAFE_ZONE
                || bean.getMsgType() == ChatDatabase.MSG_TYPE_POWER_OFF_LOCATION || bean.getMsgType() == ChatDatabase.MSG_TYPE_SYSTEM_MSG) {
            //解析消息json
            detail = JsonUtil.toBean(bean.getMsg(), ChatMsgBean.MessageDetail.class);
        }

        ContentValues cv = new ContentValues();
        cv.put("msg_id", bean.getMessageId());
        cv.put("direction", ChatDatabase.ChatConstants.DIRECTION_IN);
        cv.put("time", bean.getMsgTime());
        cv.put("msg", bean.getMsg());
        cv.put("type", bean.getMsgType());
        cv.put("url", bean.getUrl());

        if (detail != null) {
            cv.put("latitude", detail.getLatitude());
            cv.put("longitude", detail.getLongitude());
            cv.put("reportTime", detail.getReportTime());
            cv.put("address", detail.getAddress());
            cv.put("title", detail.getTitle());
            cv.put("content", detail.getContent());

            // The boolean is stored as the integer 1 or 0.
            if (detail.isTarget()) {
                cv.put("target", 1);
            } else {
                cv.put("target", 0);
            }
            cv.put("contentUrl", detail.getUrl());
        }

        // File-bearing types start as downloading, and updateInMessageById sets their final state
        // once the file is handled; all other types are complete at once.
        if (bean.getMsgType() == ChatDatabase.MSG_TYPE_AMR || bean.getMsgType() == ChatDatabase.MSG_TYPE_SOS_AMR
                || bean.getMsgType() == ChatDatabase.MSG_TYPE_STATIC_IMAGE) {
            cv.put("state", ChatDatabase.ChatConstants.STATE_DOWNLOADING);
        } else {
            cv.put("state", ChatDatabase.ChatConstants.STATE_DOWNLOAD);
        }
        db.insert(cv);
        LogUtils.e("接收到的文件存入数据库++msgId=" + bean.getMessageId());
        return true;
    }

    /**
     * 更新聊天信息
     */
    public void updateInMessageById(ChatMsgBean bean) {
        // Applies the outcome of a download to the incoming row with this msg_id, then notifies
        // the listener whatever the outcome.
        ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, bean.getFrom(), bean.getTo());
        if (db == null) {
            return;
        }

        ContentValues cv = new ContentValues();
        // An empty path marks the download as failed. Images become downloaded without a length.
        // Other types become unread, with length converted to whole units rounded up: 2500 gives 3
        // and 3000 gives 3.
        if (StringUtil.isEmpty(bean.getPath())) {
            //更新聊天状态
            cv.put("state", ChatDatabase.ChatConstants.STATE_DOWNLOAD_FAILED);
        } else if (bean.getMsgType() == ChatDatabase.MSG_TYPE_STATIC_IMAGE) {
            //更新聊天状态
            cv.put("state", ChatDatabase.ChatConstants.STATE_DOWNLOAD);
            //更新聊天文件存储路径
            cv.put("path", bean.getPath());
        } else {
            //更新聊天状态
            cv.put("state", ChatDatabase.ChatConstants.STATE_UNREAD);
            //更新聊天文件存储路径
            cv.put("path", bean.getPath());
            cv.put("length", (int) Math.ceil(bean.getLength() / 1000.0));
        }
        db.update(cv, "msg_id = ?", new String[]{"" + bean.getMessageId()});

        if (sml != null) {
            sml.onGetMessage();
        }
    }

    /**
     * 更新出messagebean
     */
    public void updateOutMessageByPath(ChatMsgBean msgBean) {
        // Outgoing voice rows have no msg_id until confirmed, so the row is found by its local
        // file path; nothing happens without a path.
        if (msgBean == null || StringUtil.isEmpty(msgBean.getPath())) {
            return;
        }

        ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, msgBean.getFrom(), msgBean.getTo());
        if (db == null) {
            return;
        }

        ContentValues cv = new ContentValues();

        // Only on success are the server id and the sent state written; any other state marks the
        // row as failed. onSendMessageSuccess fires in both cases.
        if (msgBean.getState() == ChatDatabase.ChatConstants.STATE_SENDED) {
            //更新状态
            cv.put("msg_id", String.valueOf(msgBean.getMessageId()));
            cv.put("state", ChatDatabase.ChatConstants.STATE_SENDED);
            LogUtils.e("发送语音状态更新至数据库");
        } else {
            //更新状态
            cv.put("state", ChatDatabase.ChatConstants.STATE_SEND_FAILED);
        }

        db.update(cv, "path = ?", new String[]{msgBean.getPath()});

        if (sml != null) {
            sml.onSendMessageSuccess();
        }
    }

    /**
     * 更新出messagebean
     */
    public void updateOutMessageByTimeAndMsg(ChatMsgBean msgBean) {
        // Used for text-like messages, which have no file, so the row is matched by send time and
        // text. A zero time or empty text skips the update, and every row with the same time and
        // text is updated together.
        if (msgBean == null || msgBean.getMsgTime() == 0 || StringUtil.isEmpty(msgBean.getMsg())) {
            return;
        }

        ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, msgBean.getFrom(), msgBean.getTo());
        if (db == null) {
            return;
        }

        ContentValues cv = new ContentValues();

        if (msgBean.getState() == ChatDatabase.ChatConstants.STATE_SENDED) {
            //更新状态
            cv.put("msg_id", String.valueOf(msgBean.getMessageId()));
            cv.put("state", ChatDatabase.ChatConstants.STATE_SENDED);
        } else {
            //更新状态
            cv.put("state", ChatDatabase.ChatConstants.STATE_SEND_FAILED);
        }

        db.update(cv, "time = ? and msg = ?", new String[]{msgBean.getMsgTime() + "", msgBean.getMsg()});

        if (sml != null) {
            sml.onSendMessageSuccess();
        }
    }

    /**
     * 通过时间删除消息
     */
    public static boolean deleteMessage(String user, String friend, long time) {
        // Deletes every row with exactly this time and returns true when at least one row was
        // removed; returns false when the database is unavailable.
        ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, user, friend);
        int count = 0;
        if (db != null) {
            count = db.delete("time = ?", new String[]{String.valueOf(time)});
        }
        return count > 0 ? true : false;
    }

    /**
     * create file path
     *
     * @param userid   用户id
     * @param msgType  消息类型,图片使用jpg后缀,其余使用amr后缀
     * @param fileName 消息时间,用于生成文件名
     */
    static String createFilePath(String userid, int msgType, long fileName) {
        // Builds "<userid>_<generated name>" from the message time, ending in .jpg for static
        // images and .amr for every other type.
        String str = "";
        if (msgType == ChatDatabase.MSG_TYPE_STATIC_IMAGE) {
            str = String.format("%s_%s.jpg", userid, new AmrRecorder.DefaultAmrNameGenerator()
                    .generateName(fileName));
        } else {
            str = String.format("%s_%s.amr", userid, new AmrRecorder.DefaultAmrNameGenerator()
                    .generateName(fileName));
        }
        return str;
    }

    /**
     * 移除下载任务
     *
     * @param url 下载链接
     */
    void removeDownloadTask(String url) {
        // Called once a download ends so the same URL is no longer treated as pending.
        mTaskMap.remove(url);
    }

    /**
     * 获取语聊记录回调
     */
    class GetChatListCallback extends BaseApi.SampleCallback {
        /**
         * Handles one chat-list response for a fixed user and friend pair.
         */
        private AmrManager manager;
        private String user;
        private String friend;
        private boolean gen3;

        public GetChatListCallback(AmrManager manager, String user, String friend, boolean gen3) {
            this.manager = manager;
            this.user = user;
            this.friend = friend;
            this.gen3 = gen3;
        }

        @Override
        public void onApiResult(boolean success, String msg, ApiEnum apiEnum, ReturnBean<?> returnBean, Object extras) {
            // The manager is cleared after the first call, so any repeated callback on this
            // instance does nothing.
            if (manager != null) {
                if (success) {
                    // The result object is cast unchecked to a message list; an empty or null list
                    // stores nothing.
                    List<ChatMsgBean> beans = (List<ChatMsgBean>) returnBean.getObject();
                    if (beans != null && beans.size() > 0) {
                        for (ChatMsgBean bean : beans) {
                            // Setting from and to picks the same per-pair table that
                            // getChatMsgList queried for lastMsgId.
                            bean.setFrom(user);
                            bean.setTo(friend);
                            // 非gen3设备的消息统一作为语音消息
                            if (!gen3) {
                                bean.setMsgType(ChatDatabase.MSG_TYPE_AMR);
                            }
                            // Read after the gen3 override, so on older devices every message
                            // counts as audio here.
                            int type = bean.getMsgType();

                            //保存信息到数据库
                            manager.saveInMessageToDb(bean);

                            // Downloadable types are stored as downloading and then passed to
                            // download; other types notify the listener once per message.
                            boolean downloadFile = false;
                            //判断是否需要下载文件
                            if (type == ChatDatabase.MSG_TYPE_AMR || type == ChatDatabase.MSG_TYPE_STATIC_IMAGE || type == ChatDatabase.MSG_TYPE_SOS_AMR)
                                downloadFile = true;
                            if (downloadFile) {
                                manager.download(bean);
                            } else {
                                //更新界面
                                if (sml != null) {
                                    sml.onGetMessage();
                                }
                            }
                        }
                    }
                }

                // Cleared on failure as well as success.
                if (manager != null) {
                    manager = null;
                }
            }
        }
    }

    /**
     * 发送聊天信息回调
     */
    class SendChatMsgCallback extends BaseApi.SampleCallback {
        /**
         * Used both for the send result and for the token request that follows an upload returning
         * 401.
         */
        private AmrManager manager;
        private ChatMsgBean msgBean;
        private boolean gen3;

        public SendChatMsgCallback(AmrManager manager, ChatMsgBean bean, boolean gen3) {
            this.manager = manager;
            msgBean = bean;
            this.gen3 = gen3;
        }

        @Override
        public void onApiResult(boolean success, String back_msg, ApiEnum apiEnum, ReturnBean<?> returnBean, Object extras) {
            if (manager != null) {
                // The server id is copied whenever the result carries a ChatMsgBean, before
                // success is checked.
                Object resultObject = returnBean == null ? null : returnBean.getObject();
                if (resultObject instanceof ChatMsgBean) {
                    msgBean.setMessageId(((ChatMsgBean) resultObject).getMsgId());
                }
                switch (apiEnum) {
                    case SEND_CHAT_MSG:
                    case SEND_CHAT_MSG2:
                        if (success) {
                            msgBean.setState(ChatDatabase.ChatConstants.STATE_SENDED);
                        } else {
                            msgBean.setState(ChatDatabase.ChatConstants.STATE_SEND_FAILED);
                        }

                        // Voice rows are matched by path and text-like rows by time and text.
                        // Other types, such as images, get no row update here.
                        if (msgBean.getMsgType() == ChatDatabase.MSG_TYPE_AMR) {
                            //短消息
                            LogUtils.e("处理语音数据");
                            manager.updateOutMessageByPath(msgBean);
                        } else if (msgBean.getMsgType() == ChatDatabase.MSG_TYPE_EXPRE
                                || msgBean.getMsgType() == ChatDatabase.MSG_TYPE_STICKER
                                || msgBean.getMsgType() == ChatDatabase.MSG_TYPE_EMOJI
                                || msgBean.getMsgType() == ChatDatabase.MSG_TYPE_TEXT) {
                            LogUtils.e("处理表情数据");
                            manager.updateOutMessageByTimeAndMsg(msgBean);
                        }

                        if (manager != null) {
                            manager = null;
                        }
                        break;
                    case GET_QINIU_TOKEN:
                        if (success) {
                            // Keeps the new token, then retries the upload with a fresh
                            // SendFileCallback; another 401 repeats this cycle.
                            token = (String) returnBean.getObject();
                            App.getSharedPrefs(mContext).edit().putString("uptoken", token).apply();

                            FileApi.uploadFileAsync(new SendFileCallback(msgBean, gen3), msgBean.getPath(), msgBean.getPath());
                        } else {
                            // If the token cannot be fetched, the voice row is marked failed by
                            // its path.
                            msgBean.setState(ChatDatabase.ChatConstants.STATE_SEND_FAILED);
                            manager.updateOutMessageByPath(msgBean);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 向云服务器发送语聊文件回调
     */
    class SendFileCallback implements BaseApi.Callback {
        /**
         * Receives the outcome of uploading the message's local file.
         */
        private ChatMsgBean msgBean;
        private boolean gen3;

        public SendFileCallback(ChatMsgBean msgBean, boolean gen3) {
            this.msgBean = msgBean;
            this.gen3 = gen3;
        }

        @Override
        public void onFailure(HttpException e, ApiEnum apiEnum, Object extras) {
            LogUtils.e("发送语聊文件失败回调:" + e);

            // 401 triggers a token refresh that retries the upload. Any other error marks the row
            // failed by path.
            if (e.getExceptionCode() == 401) {
                SWHttpApi.getQiNiuToken(new SendChatMsgCallback(sManager, msgBean, gen3));
            } else {
                msgBean.setState(ChatDatabase.ChatConstants.STATE_SEND_FAILED);
                AmrManager.this.updateOutMessageByPath(msgBean);
            }
        }

        @Override
        public void onSuccess(Object result, ApiEnum apiEnum, Object extras) {
            // The upload response's "file" field becomes the message text that is sent. A null
            // result sends nothing, and the row stays in the sending state.
            if (result != null) {
                String fullUrl = (String) JsonUtil.json2Object(result.toString()).get("file");
                LogUtils.e("发送语聊文件成功回调:" + fullUrl);

                msgBean.setMsg(fullUrl);
                if (gen3) {
                    SWHttpApi.sendChatMsg2(new SendChatMsgCallback(sManager, msgBean, true), msgBean);
                } else {
                    SWHttpApi.sendChatMsg(new SendChatMsgCallback(sManager, msgBean, false), msgBean);
                }
            }
        }
    }

}
