/*
 * Fetches the newest system message and tells the caller whether its id differs from
 * SP.getInstance().getOldMessageId(). getNewMessage asks postSysMessagePage for page 1 with a page
 * size of 1 and compares the first item's id once the reply arrives. The shown code does not store
 * the new id itself.
 */
package com.solretro.collectmoneyapplication.http;

import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.bean.MessageInfoBean;
import com.solretro.httplibrary.bean.MessageInfoHttpBean;

import java.util.List;

/**
 * <p>Description  : 获取消息中心的最新一条消息.
 */
public class MessageCenterUtils {

    private AppHttpUtils mAppHttpUtils;

    public MessageCenterUtils(AppHttpUtils appHttpUtils) {
        mAppHttpUtils = appHttpUtils;
    }

    /**
     * If this was built with a null AppHttpUtils, nothing is sent and the listener is never
     * called. The listener itself may be null.
     */
    public void getNewMessage(OnNewMessageListener listener) {
        if (mAppHttpUtils != null) {
            mAppHttpUtils.postSysMessagePage(1, 1, new OnResponseListenerIm() {
                @Override
                public <T> void onSuccess(T t) {
                    super.onSuccess(t);
                    if (t instanceof MessageInfoHttpBean) {
                        MessageInfoHttpBean response = (MessageInfoHttpBean) t;
                        List<MessageInfoBean> list = response.getData().getList();
                        // An empty list, or a null first item, is reported as id 0 with isNew
                        // false.
                        if (!list.isEmpty()) {
                            long oldMessageId = SP.getInstance().getOldMessageId();
                            MessageInfoBean bean = list.get(0);
                            if (bean != null) {
                                long newMessageId = bean.getId();
                                // Any difference counts as new, not only a larger id. With a saved
                                // id of 12, a fetched 12 gives false, while 13 or 11 gives true.
                                boolean isNew = newMessageId != oldMessageId;
                                if (listener != null) {
                                    listener.onNewMessage(newMessageId, isNew);
                                }
                            } else if (listener != null) {
                                listener.onNewMessage(0, false);
                            }
                        } else if (listener != null) {
                            listener.onNewMessage(0, false);
                        }
                    }
                }
            });
        }
    }

    public interface OnNewMessageListener {
        void onNewMessage(long newMessage, boolean isNew);
    }
}
