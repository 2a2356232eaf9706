/*
 * Carries three strings: phone, deviceV and scroll. The constructors that leave out deviceV or
 * scroll keep them as empty strings, not null, so only phone, or a null passed in explicitly, can
 * be null.
 */
package com.solretro.collectmoneyapplication.bean;

public class HelpJsonBean {

    private String phone;//语言
    /**
     * The default "" is only replaced when a constructor or setter supplies a value.
     */
    private String deviceV = "";//设备型号
    private String scroll = "";//带参数
    public HelpJsonBean(String phone) {
        this.phone = phone;
    }
    public HelpJsonBean(String phone,String deviceV) {
        this.phone = phone;
        this.deviceV = deviceV;
    }

    public HelpJsonBean(String phone, String deviceV,String scroll) {
        this.phone = phone;
        this.deviceV = deviceV;
        this.scroll = scroll;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDeviceV() {
        return deviceV;
    }

    public void setDeviceV(String deviceV) {
        this.deviceV = deviceV;
    }

    public String getScroll() {
        return scroll;
    }

    public void setScroll(String scroll) {
        this.scroll = scroll;
    }
}
