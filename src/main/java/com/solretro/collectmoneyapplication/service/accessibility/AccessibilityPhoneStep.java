/*
 * Picks, by device brand, the screen labels the accessibility service clicks in order, starting
 * from this app's details page; any other brand gets null, which marks automatic configuration as
 * unsupported.
 */
package com.solretro.collectmoneyapplication.service.accessibility;

import com.solretro.collectmoneyapplication.utils.AppWhitelistUtils;

/**
 * 各品牌手机自动配置后台保护的步骤:从本应用的应用详情页开始,依次点击的文字
 */
public class AccessibilityPhoneStep {

    public static boolean isSupportAccessibility() {
        return getSteps() != null;
    }

    /**
     * Xiaomi is checked first, so a device matching several brand checks gets the first matching
     * list.
     */
    static String[] getSteps() {
        if (AppWhitelistUtils.isXiaomi()) {
            return new String[]{"省电策略", "无限制"};
        } else if (AppWhitelistUtils.isHuawei() || AppWhitelistUtils.isNZONE()) {
            return new String[]{"电池", "允许后台活动"};
        } else if (AppWhitelistUtils.isOPPO()) {
            return new String[]{"耗电保护", "允许后台运行"};
        } else if (AppWhitelistUtils.isVIVO()) {
            return new String[]{"电池", "允许后台高耗电"};
        }
        return null;
    }
}
