/*
 * Central static settings. They hold the SIM recharge and reminder thresholds, a pay switch read
 * through isStopPay, and lookup maps from device version prefix to layout code and from QR-code
 * price to product code. They also build the six QR-code styles. The thresholds, tips and switch
 * are public, static and not final, so callers see whatever value was assigned last.
 */
package com.solretro.collectmoneyapplication.config;

import com.solretro.collectmoneyapplication.bean.CommodityInfoBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 程序配置, sim卡的配置由SimRechargeInfoBean(oss配置)刷新, 此处为默认值
 */
public class AppConfig {
    /**
     * 停止充值的日期(到期月的几号, 两位数)
     */
    public static int ADVANCE_STOP_RECHARGE_DAY = 25;
    /**
     * 停止播报的日期(到期月的几号)
     */
    public static int ADVANCE_DAY = 28;
    /**
     * 提前几个月提醒充值
     */
    public static int CARD_REMINDER_MONTH = 2;
    /**
     * 提前几个月告警充值
     */
    public static int CARD_WARN_MONTH = 1;
    /**
     * 停播后的提示, XX替换为剩余天数
     */
    public static String STOP_PLAY_TIPS_DAY = "设备已停止播报XX天,请及时充值";
    /**
     * 是否关闭充值中心 0:开启 1:关闭
     */
    public static int STOP_PAY = 0;

    public static boolean isStopPay() {
        // Any value other than 1, including unexpected ones, counts as the recharge center being
        // open.
        return STOP_PAY == 1;
    }

    /**
     * 设备版本号前缀对应的设备页布局
     * 1:带屏设备(全部功能+屏幕控制) 2:只有音量 3:只有蓝牙模式切换
     */
    public static final Map<String, String> MAP = new HashMap<>();
    /**
     * 收款码价格(分)对应的商品编号
     */
    public static final Map<String, String> QR_CODE_PRICE_ORDER = new HashMap<>();

    static {
        // Keys are version prefixes; values are the layout codes listed in the comment above.
        MAP.put("LM06H", "1");
        MAP.put("LM04H", "2");
        MAP.put("LM02BH", "3");

        // Keys are prices in cents written as strings, matching the money values 0, 1000 and 2000
        // used in getCommodityList.
        QR_CODE_PRICE_ORDER.put("0", "QR_CODE_FREE");
        QR_CODE_PRICE_ORDER.put("1000", "QR_CODE_10");
        QR_CODE_PRICE_ORDER.put("2000", "QR_CODE_20");
    }

    private static final String QR_CODE_IMG_URL = "https://cdn.example/collectMoney/qrcode/";

    /**
     * 合并收款码的样式列表, 第一个为默认选中
     */
    public static List<CommodityInfoBean> getCommodityList() {
        List<CommodityInfoBean> list = new ArrayList<>();
        list.add(getCommodity(1, CommodityInfoBean.TYPE_CLASSIC, CommodityInfoBean.TYPE_STYLE_1, "经典款一", 0));
        list.add(getCommodity(2, CommodityInfoBean.TYPE_CLASSIC, CommodityInfoBean.TYPE_STYLE_2, "经典款二", 0));
        list.add(getCommodity(3, CommodityInfoBean.TYPE_LIFE, CommodityInfoBean.TYPE_STYLE_1, "生活款一", 1000));
        list.add(getCommodity(4, CommodityInfoBean.TYPE_LIFE, CommodityInfoBean.TYPE_STYLE_3, "生活款二", 1000));
        list.add(getCommodity(5, CommodityInfoBean.TYPE_GOD_OF_WEALTH, CommodityInfoBean.TYPE_STYLE_2, "招财猫一", 2000));
        list.add(getCommodity(6, CommodityInfoBean.TYPE_GOD_OF_WEALTH, CommodityInfoBean.TYPE_STYLE_3, "招财猫二", 2000));
        return list;
    }

    private static CommodityInfoBean getCommodity(long id, int type, int styleType, String name, int money) {
        // Image paths come from the id, e.g. id 3 gives show_3.png and bg_3.png under the base
        // path; the last argument is always empty here.
        return new CommodityInfoBean(id, type, styleType, name,
                QR_CODE_IMG_URL + "show_" + id + ".png", QR_CODE_IMG_URL + "bg_" + id + ".png", money, "");
    }
}
