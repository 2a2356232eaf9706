/*
 * Base activity that fixes the setup order for every subclass: it creates a main-looper handler,
 * inflates the layout, binds the shared title bar, hooks back navigation, then calls initView,
 * initData and initListener. Handler messages are passed to uiHandlerMessage, and pending ones are
 * removed on destroy. Subclasses override myFinish, onClickRight and onClickImageView to change
 * how the screen closes and what the title bar clicks do.
 */
package com.solretro.collectmoneyapplication.activity.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solretro.collectmoneyapplication.R;

/**
 * 页面基类: 加载布局, 绑定标题栏(layout_public_toolbar), 依次调用 initView, initData, initListener.
 * 系统返回键与标题栏返回键都走 myFinish().
 */
public abstract class AppBaseActivity extends AppCompatActivity {

    /**
     * Taken from the runtime class, so each subclass gets its own tag, e.g.
     * ForgetPasswordActivity.
     */
    protected String TAG = getClass().getSimpleName();
    protected Context mContext;
    protected Handler mHandler;
    protected Toolbar mToolbar;
    protected TextView mTvTopTitle;
    protected ImageView mImgType;

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void initListener();

    protected abstract void uiHandlerMessage(Message msg);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Created before setContentView and the init hooks, so initData can already post messages,
        // as the password screen does for its countdown.
        mHandler = new Handler(Looper.getMainLooper(), msg -> {
            uiHandlerMessage(msg);
            // Returning true marks every message as handled by uiHandlerMessage.
            return true;
        });
        setContentView(getLayoutId());
        initTitleBar();
        // Registered with this activity as lifecycle owner, so it goes away with the activity;
        // being enabled, it replaces the default back behavior.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                myFinish();
            }
        });
        // Runs after initTitleBar, so in these hooks mToolbar and mTvTopTitle are already set, or
        // null when the layout has no title bar.
        initView();
        initData();
        initListener();
    }

    /**
     * 标题栏: 没有 include 标题栏的页面这些控件都为 null
     */
    private void initTitleBar() {
        mToolbar = findViewById(R.id.toolbar_public);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
            // 必须在 setSupportActionBar 之后设置, 否则会被覆盖
            mToolbar.setNavigationOnClickListener(v -> myFinish());
        }
        mTvTopTitle = findViewById(R.id.tv_public_title);
        if (mTvTopTitle != null) {
            // The default title is the activity label, and subclasses may overwrite it in
            // initData.
            mTvTopTitle.setText(getTitle());
        }
        mImgType = findViewById(R.id.img_public_type);
        if (mImgType != null) {
            mImgType.setOnClickListener(v -> onClickImageView());
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the right-side menu item is handled here; every other item goes to the default
        // handling.
        if (item.getItemId() == R.id.img_public_right) {
            onClickRight();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 关闭页面(返回键、标题栏返回都调用这里)
     */
    protected void myFinish() {
        finish();
    }

    /**
     * 标题栏右侧菜单点击
     */
    protected void onClickRight() {
    }

    /**
     * 标题栏右侧图标点击
     */
    protected void onClickImageView() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token clears every pending message and callback, stopping loops such as the
        // one-second countdown from touching views after destroy.
        mHandler.removeCallbacksAndMessages(null);
    }
}
