/*
 * Holds one announcement: optional title, content, type code, priority and a click callback that
 * is handed the bean itself. Each constructor sets a different subset of fields, so an unset title
 * stays null, priority stays 0 and the listener stays null. Identity rests on the content text
 * alone, compared without regard to case, and hashCode folds case in the same way so hashed
 * collections agree with equals.
 */
package com.solretro.collectmoneyapplication.bean;

public class AppAnnouncementInfoBean {

    private String mTitle;//标题
    private String mContent;//内容
    private int mType;
    private int mPriority;//等级
    /**
     * Null unless given by the four-argument content constructor or the setter; anyone invoking it
     * must check for null first.
     */
    private OnClickAnnouncementListener mOnClickAnnouncementListener;


    public AppAnnouncementInfoBean(String content, int type) {
        mContent = content;
        mType = type;
    }

    public AppAnnouncementInfoBean(String content, int type, int priority) {
        mContent = content;
        mType = type;
        mPriority = priority;
    }

    /**
     * Stores the listener through the setter, the same path used after construction.
     */
    public AppAnnouncementInfoBean(String content, int type, int priority, OnClickAnnouncementListener onClickAnnouncementListener) {
        mContent = content;
        mType = type;
        mPriority = priority;
        setOnClickAnnouncementListener(onClickAnnouncementListener);
    }

    public AppAnnouncementInfoBean(String title, String content, int type, int priority) {
        mTitle = title;
        mContent = content;
        mType = type;
        mPriority = priority;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public OnClickAnnouncementListener getOnClickAnnouncementListener() {
        return mOnClickAnnouncementListener;
    }

    public void setOnClickAnnouncementListener(OnClickAnnouncementListener onClickAnnouncementListener) {
        mOnClickAnnouncementListener = onClickAnnouncementListener;
    }


    /**
     * Receives the clicked announcement, so one listener can serve many beans and tell them apart.
     */
    public interface OnClickAnnouncementListener {
        void onClickAnnouncement(AppAnnouncementInfoBean appAnnouncementInfoBean);

    }

    @Override
    public String toString() {
        return "AppAnnouncementInfoBean{" +
                "mTitle='" + mTitle + '\'' +
                ", mContent='" + mContent + '\'' +
                ", mType=" + mType +
                ", mPriority=" + mPriority +
                '}';
    }

    /**
     * Equality uses only the content, ignoring case. A String argument is matched against the
     * content directly, so bean.equals(text) finds the matching announcement. List contains,
     * indexOf or remove with plain text call the String's equals instead, and never match. Title,
     * type, priority and listener are ignored. mContent must be non-null here.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof String){
            return mContent.equalsIgnoreCase((String) obj);
        }else if (obj instanceof AppAnnouncementInfoBean){
            return mContent.equalsIgnoreCase(((AppAnnouncementInfoBean) obj).getContent());
        }else {
            // Any other type falls back to Object identity.
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        // Empty content gives a hash of 0.
        int h = 0;
        for (int i = 0; i < mContent.length(); i++) {
            // Each character goes to upper case and then to lower case, so strings that
            // equalsIgnoreCase treats as equal hash alike. Example: "Ab" and "AB" both give 97,
            // then 31*97+98 = 3105.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(mContent.charAt(i)));
        }
        return h;
    }
}
