/*
 * Shows a web page whose URL and title come from the launching intent. After each page finishes
 * loading, it may push data into the page through JavaScript chosen by the jsCode extra. initData
 * configures the WebView and loads the first URL, and onNewIntent reuses the same view for a new
 * URL. Links stay inside the view, the back key walks the view's history before leaving, and the
 * view is paused and destroyed when the activity finishes or is destroyed.
 */
package com.solretro.collectmoneyapplication.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.NetWorkInfoUtils;
import com.solretro.collectmoneyapplication.view.LollipopFixedWebView;
import com.tencent.bugly.crashreport.CrashReport;

public class WebViewActivity extends AppBaseActivity {
    private LollipopFixedWebView mWebView;
    /**
     * Values of the jsCode extra: PRIVACY_CODE sends the language plus app and company names,
     * HELP_CODE sends JS_STR_DATA, and 0 or any other value sends nothing.
     */
    public static final int PRIVACY_CODE = 1;
    public static final int HELP_CODE = 2;
    /**
     * Set from the latest intent and read on every page finish, so they also apply to pages
     * reached through links.
     */
    private int mJsCode = 0;
    private String mJsStrData;

    @Override
    protected void initListener() {
        // The key listener handles back navigation, and the chrome client only logs load progress.
        WebOnKey lisenterOnKey = new WebOnKey();
        mWebView.setOnKeyListener(lisenterOnKey);
        mWebView.setWebViewClient(new webOnclick());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                L.i(TAG, "加载进度:" + newProgress + "%");
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initUrlTitle(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initData() {
        WebSettings mWebSettings = mWebView.getSettings();
        //设置WebView的编码
        mWebSettings.setDefaultTextEncodingName("utf-8");
        //设置自适应屏幕
        mWebSettings.setUseWideViewPort(true);//设置WebView是否支持使用屏幕控制缩放比例
        mWebSettings.setBuiltInZoomControls(false);//设置是否显示WebView自带的缩放控件
        mWebSettings.setSupportZoom(true);//设置WebView是否支持缩放
        mWebSettings.setLoadsImagesAutomatically(true);// 开启加载图片（这一句必须要，否则网页不会显示图片）
        mWebSettings.setAllowFileAccess(true); // 设置允许访问文件数据
        mWebSettings.setJavaScriptEnabled(true);//设置WebView执行JavaScript脚本
        mWebSettings.setDomStorageEnabled(true);

        // The cache mode is chosen once at setup: the normal policy with a connection, cached
        // content first without one.
        if (NetWorkInfoUtils.isNetworkConnected(mContext)) {
            //根据缓存策略决定是否加载缓存
            mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            //没有网络时优先使用缓存
            mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); //设置网页自适应
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets pages load mixed http and https content; the call is only made on API 21 and
            // above.
            mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // Loads the URL only after all the settings above, so the first page already uses them.
        initUrlTitle(getIntent());

        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.mipmap.money_i_arrow_ic2);
        }
    }

    private void initUrlTitle(Intent intent) {
        if (intent != null) {
            String url = intent.getStringExtra("url");
            String title = intent.getStringExtra("title");
            // Defaults to 0, which makes initJs send nothing.
            mJsCode = intent.getIntExtra("jsCode", 0);
            mJsStrData = intent.getStringExtra("JS_STR_DATA");
            L.iw("标题:" + title + "\n访问的URL:" + url);
            if (mTvTopTitle != null && title != null) {
                mTvTopTitle.setText(title);
            }
            if (url == null || url.equals("")) {
                L.e(TAG, "访问的URL为空");
            } else {
                if (url.startsWith("http")) {
                    mWebView.loadUrl(url);
                } else {
                    mWebView.loadUrl("http://" + url);
                }
            }
        }
    }

    /**
     * 初始化WebView加载完成后,JS支持的方法
     */
    private void initJs() {
        String js = "";
        switch (mJsCode) {
            case PRIVACY_CODE:
                // Four calls joined by the comma operator in one javascript: string, with each
                // value placed inside single quotes.
                js = String.format("javascript:setLanguage('%1$s'),setAppName('%2$s'),setCompanySimple('%3$s'),setCompanyAll('%4$s')",
                        "zh",
                        mContext.getString(R.string.app_name),
                        mContext.getString(R.string.company_simple_name),
                        mContext.getString(R.string.company_all_name));
                break;
            case HELP_CODE:
                if (!TextUtils.isEmpty(mJsStrData)) {
                    // mJsStrData is inserted unquoted, so it must already be a JavaScript literal
                    // such as a JSON object.
                    js = String.format("javascript:setOptions(%1$s)", mJsStrData);
                }
                break;
            default:
                break;
        }
        if (!TextUtils.isEmpty(js)) {
            try {
                // The callback only logs the value the page returns. Any exception is logged and
                // reported to Bugly.
                mWebView.evaluateJavascript(js, value -> L.i(TAG, "此处为 js 返回的结果:" + value));
            } catch (Exception e) {
                L.e(TAG, "JS调用异常");
                CrashReport.postCatchedException(e);
            }
        }
    }

    private class webOnclick extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            WebView.HitTestResult result = view.getHitTestResult();
            int type = result.getType();
            // Every navigation is loaded in this same view and consumed by returning true.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // initJs runs after every finished page, not only the first one.
            super.onPageFinished(view, url);
            //初始化js方法
            initJs();
        }
    }

    @Override
    protected void initView() {
        mWebView = findViewById(R.id.web_public_web);
    }

    @Override
    protected void myFinish() {
        // Both myFinish and onDestroy pause and destroy the view. Exceptions from either are only
        // printed.
        super.myFinish();
        try {
            if (mWebView != null) {
                mWebView.onPause();
                mWebView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (mWebView != null) {
                mWebView.onPause();
                mWebView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class WebOnKey implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Consumes BACK only on key-down when there is history to go back to. Otherwise it
            // returns false and lets the activity handle the key.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_public_web;
    }

    @Override
    protected void uiHandlerMessage(Message msg) {

    }
}
