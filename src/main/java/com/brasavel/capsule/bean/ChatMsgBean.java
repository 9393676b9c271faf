/*
 * One chat message, tying local state (row id, file path, send state) to server ids and an
 * optional parsed detail.
 */
package com.brasavel.capsule.bean;

/**
 * 聊天消息
 */
public class ChatMsgBean {
    /**
     * Local database id; it is not sent by the server.
     */
    private int id;//本地数据库 _id
    /**
     * 0 收到的消息，1 发出的消息
     */
    private int direction;
    /**
     * Sender and receiver; their format is not checked here.
     */
    private String from;
    private String to;
    /**
     * Voice length, only meaningful for voice messages.
     */
    private int length;//语音时长
    private long msgTime;
    /**
     * 0 文字，1 语音，2/5 表情，7 emoji，3/6 文件，4/8/10/20 的 msg 是 MessageDetail 的 json
     */
    private int msgType;
    /**
     * Text, or for the detail types a JSON string that the detail field can hold in parsed form.
     */
    private String msg;
    /**
     * A local file path for a sent or downloaded file; url is the server copy of the same file.
     */
    private String path;//本地文件
    private String url;//服务器文件
    /**
     * Send or receive state; the values are not defined here.
     */
    private int state;
    /**
     * Id of the message on the server, used for the msg_id column.
     */
    private long messageId;//服务器消息id
    /**
     * Id returned by the server after sending; it has no setter, so it comes only from parsing.
     */
    private long msgId;//发送消息返回的服务器消息id
    private MessageDetail detail;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * 以字符串返回，数据库 msg_id 列存的是字符串
     */
    public String getMessageId() {
        // Never returns null: an unset id gives "0".
        return String.valueOf(messageId);
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public long getMsgId() {
        return msgId;
    }

    /**
     * Not derived from msg here; it holds only what setDetail stored.
     */
    public MessageDetail getDetail() {
        return detail;
    }

    public void setDetail(MessageDetail detail) {
        this.detail = detail;
    }

    /**
     * 报警、位置等消息的详情
     */
    public static class MessageDetail {
        /**
         * Location report and notice fields; which of them are filled depends on msgType.
         */
        private double latitude;
        private double longitude;
        private String address;
        private long reportTime;
        private String title;
        private String content;
        /**
         * Boolean flag carried with the detail; this class does not interpret it.
         */
        private boolean target;
        private String url;

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public long getReportTime() {
            return reportTime;
        }

        public void setReportTime(long reportTime) {
            this.reportTime = reportTime;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public boolean isTarget() {
            return target;
        }

        public void setTarget(boolean target) {
            this.target = target;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
