/*
 * Immutable login result holding the openId that ThirdLoginShare.wxLogin passes to onComplete.
 */
package com.solretro.thirdlibrary.utils;

/**
 * 三方登录结果
 */
public class ThirdBean {
    private final String openId;

    public ThirdBean(String openId) {
        this.openId = openId;
    }

    public String getOpenId() {
        return openId;
    }
}
