/*
 * Response whose data is a single PhoneInfoBean.
 */
package com.solretro.httplibrary.bean;

import com.solretro.httplibrary.BaseHttpBean;

public class AccountPhoneInfoBean extends BaseHttpBean {
    private PhoneInfoBean data;

    public PhoneInfoBean getData() {
        return data;
    }
}
