/*
 * Holds one feedback text behind a single getter.
 */
package com.solretro.httplibrary.bean;

public class FeedbackMessageBean {
    private String feedContent;

    public String getFeedContent() {
        return feedContent;
    }
}
