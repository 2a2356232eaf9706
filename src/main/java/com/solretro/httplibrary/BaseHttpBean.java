/*
 * Holds the two fields shared by every response bean; each subclass adds its own data field, so
 * one status check serves all of them.
 */
package com.solretro.httplibrary;

/**
 * 接口返回的公共部分: status 为 "1" 表示成功, msg 为提示信息。子类各自声明 data。
 */
public class BaseHttpBean {
    private String status;
    private String msg;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
