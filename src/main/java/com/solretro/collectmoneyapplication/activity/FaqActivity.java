/*
 * Subclass of the help screen that changes only the top title, after the parent screen has set up
 * its data.
 */
package com.solretro.collectmoneyapplication.activity;

import android.text.TextUtils;

/**
 * 常见问题: 与帮助与反馈相同的问题列表; 带 ACTIVITY_TITLE 时用它作标题
 */
public class FaqActivity extends HelpAndSuggestActivity {

    @Override
    protected void initData() {
        // The parent setup runs first, so the title from the extra is applied last and overrides
        // the one set there.
        super.initData();
        String title = getIntent().getStringExtra("ACTIVITY_TITLE");
        if (mTvTopTitle != null && !TextUtils.isEmpty(title)) {
            mTvTopTitle.setText(title);
        }
    }
}
