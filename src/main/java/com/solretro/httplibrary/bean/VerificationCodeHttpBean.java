/*
 * BaseHttpBean envelope carrying one string in data, null unless set reflectively.
 */
package com.solretro.httplibrary.bean;

import com.solretro.httplibrary.BaseHttpBean;

public class VerificationCodeHttpBean extends BaseHttpBean {
    private String data;

    public String getData() {
        return data;
    }
}
