/*
 * Response whose data stays an untyped Object.
 */
package com.solretro.httplibrary.bean;

import com.solretro.httplibrary.BaseHttpBean;

public class FeedbackHttpBean extends BaseHttpBean {
    private Object data;

    public Object getData() {
        return data;
    }
}
