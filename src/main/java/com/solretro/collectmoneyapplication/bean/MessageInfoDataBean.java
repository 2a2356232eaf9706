/*
 * The constructor copies every field once and they are final; only the parsed feedback object can
 * change later, set by whoever parses mServiceContent.
 */
package com.solretro.collectmoneyapplication.bean;

import com.solretro.httplibrary.bean.FeedbackMessageBean;
import com.solretro.httplibrary.bean.MessageInfoBean;

/**
 * 消息中心列表项: 复制服务器返回的消息, 并缓存解析后的反馈内容
 */
public class MessageInfoDataBean {

    private final long mId;
    private final long mCreateTime;
    private final int mServiceType;//0:系统消息, 其他:反馈回复
    private final String mServiceContent;//反馈内容(FeedbackMessageBean 的 JSON)
    private final String mMsgContent;
    /**
     * Marked transient, so serialization skips it; it starts null and stays null until
     * setFeedbackMessageBean is called.
     */
    private transient FeedbackMessageBean mFeedbackMessageBean;

    /**
     * The source bean must not be null; its values are read once, here.
     */
    public MessageInfoDataBean(MessageInfoBean bean) {
        mId = bean.getId();
        mCreateTime = bean.getCreateTime();
        mServiceType = bean.getServiceType();
        mServiceContent = bean.getServiceContent();
        mMsgContent = bean.getMsgContent();
    }

    public long getId() {
        return mId;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public int getServiceType() {
        return mServiceType;
    }

    public String getServiceContent() {
        return mServiceContent;
    }

    public String getMsgContent() {
        return mMsgContent;
    }

    public FeedbackMessageBean getFeedbackMessageBean() {
        return mFeedbackMessageBean;
    }

    public void setFeedbackMessageBean(FeedbackMessageBean feedbackMessageBean) {
        mFeedbackMessageBean = feedbackMessageBean;
    }
}
