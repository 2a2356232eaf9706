/*
 * Account data carried by the login response, including the token; it has getters only.
 */
package com.solretro.httplibrary.bean;

public class AccountBean {
    private long id;
    private String token;
    private String userAccount;
    private int status;

    public long getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public int getStatus() {
        return status;
    }
}
