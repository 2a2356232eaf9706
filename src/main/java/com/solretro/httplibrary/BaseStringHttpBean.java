/*
 * Adds a text data field, with a getter only.
 */
package com.solretro.httplibrary;

/**
 * data 为字符串的返回
 */
public class BaseStringHttpBean extends BaseHttpBean {
    private String data;

    public String getData() {
        return data;
    }
}
