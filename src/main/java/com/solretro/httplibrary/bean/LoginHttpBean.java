/*
 * Login response whose data is an AccountBean.
 */
package com.solretro.httplibrary.bean;

import com.solretro.httplibrary.BaseHttpBean;

public class LoginHttpBean extends BaseHttpBean {
    private AccountBean data;

    public AccountBean getData() {
        return data;
    }
}
