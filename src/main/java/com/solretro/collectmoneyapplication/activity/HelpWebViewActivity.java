/*
 * Shows a help page in a WebView from the "url" extra, with two buttons. "Solved" closes the page,
 * and "unsolved" opens ProblemAndSuggestActivity with the type and title received in the intent.
 * When that screen returns RESULT_OK, this page closes too. initUrlTitle reads the extras both at
 * setup and when onNewIntent delivers a new intent, so a reused instance loads the new page. Links
 * inside the page load only if they are http or https, and the back key walks the web history
 * before leaving.
 */
package com.solretro.collectmoneyapplication.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.NetWorkInfoUtils;
import com.solretro.collectmoneyapplication.view.LollipopFixedWebView;

/**
 * function: 帮助中心页面的加载
 * describe: 用到了WebView加载页面
 */

public class HelpWebViewActivity extends AppBaseActivity implements View.OnClickListener {


    private LollipopFixedWebView mWebView;

    /**已解决/未解决按钮*/
    private TextView tv_help_solved, tv_help_unsolved;
    /**传入的js跳转协议以及数据*/
    private int mJsCode = 0;
    private String mJsStrData;

    /**
     * Request code for the feedback screen, matched in onActivityResult.
     */
    private static final int PROBLEM_AND_SUGGEST = 1;
    /**
     * Taken from the incoming intent and forwarded unchanged to the feedback screen.
     */
    private int mSuggestType = 0;
    private String mSuggestTitle = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_public_help_web;
    }

    @Override
    protected void initListener() {
        // Intercepts the back key so that it navigates web history first.
        WebOnKey webOnKey = new WebOnKey();
        mWebView.setOnKeyListener(webOnKey);
        webOnclick mWebViewClient = new webOnclick();
        // Routes every link click through webOnclick's scheme check.
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                L.i(TAG, "加载进度:" + newProgress + "%");
            }
        });


        tv_help_solved.setOnClickListener(this);
        tv_help_unsolved.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_help_solved) {
            //“已解决”点击事件，finish当前页面
            myFinish();
        } else if (id == R.id.tv_help_unsolved) {
            //“未解决”点击事件，跳转一个问题反馈的页面
            Intent intent = new Intent(mContext, ProblemAndSuggestActivity.class);
            // mSuggestTitle is null when the incoming intent had no SUGGEST_TITLE.
            intent.putExtra("SUGGEST_TYPE", mSuggestType);
            intent.putExtra("SUGGEST_TITLE", mSuggestTitle);
            startActivityForResult(intent, PROBLEM_AND_SUGGEST);
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initUrlTitle(intent);
    }

    @Override
    protected void initData() {
        // Settings are applied before initUrlTitle loads the first page, so they take effect for
        // that load.
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setUseWideViewPort(true);
        //设置支持缩放,若为false，则该WebView不可缩放
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(true);
        //自动加载图片
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAllowFileAccess(true);//允许加载本地文件html  file协议
        // 支持JavaScript
        webSettings.setJavaScriptEnabled(true);
        //设置是否支持SessionStorage
        webSettings.setDomStorageEnabled(true);
        //缓存模式
        if (NetWorkInfoUtils.isNetworkConnected(mContext)) {
            //根据cache-control决定是否从网络上取数据。
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            //没网，则从本地获取
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        //5.0以上允许加载http和https混合的页面(5.0以下默认允许，5.0+默认禁止)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        initUrlTitle(getIntent());

        if (null != mToolbar) {
            mToolbar.setNavigationIcon(R.mipmap.money_i_arrow_ic2);
        }
    }

    /**
     * 初始化传递的值
     *
     * @param intent
     */
    private void initUrlTitle(Intent intent) {
        if (null != intent) {
            String url = intent.getStringExtra("url");
            String title = intent.getStringExtra("title");
            // Both integer extras default to 0 when absent.
            mSuggestType = intent.getIntExtra("SUGGEST_TYPE", 0);
            mSuggestTitle = intent.getStringExtra("SUGGEST_TITLE");
            mJsCode = intent.getIntExtra("jsCode", 0);
            mJsStrData = intent.getStringExtra("JS_STR_DATA");
            L.iw("标题:" + mSuggestTitle + "\n访问的URL:" + url);
            // The toolbar title is replaced only when a title extra is present.
            if (mTvTopTitle != null && title != null) {
                mTvTopTitle.setText(title);
            }
            // 是否访问内容
            if (url != null && !url.equals("")) {
                if (url.startsWith("http")) {
                    mWebView.loadUrl(url);
                } else {
                    mWebView.loadUrl("http://" + url);
                }
            } else {
                // A null or empty url loads nothing and leaves the WebView blank.
                L.e(TAG, "访问的URL为空");
            }
        }

    }


    @Override
    protected void initView() {

        mWebView = findViewById(R.id.web_public_web);

        tv_help_solved = findViewById(R.id.tv_help_solved);
        tv_help_unsolved = findViewById(R.id.tv_help_unsolved);


    }

    @Override
    protected void uiHandlerMessage(Message msg) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Only the feedback request is handled, and only on RESULT_OK; a cancelled
                // feedback keeps this page open.
                case PROBLEM_AND_SUGGEST:
                    //问题反馈成功的情况下，退出当前界面
                    myFinish();
                    break;
            }
        }
    }

    @Override
    protected void myFinish() {
        super.myFinish();
        // The WebView teardown is wrapped so that a failure while pausing or destroying it only
        // logs a stack trace.
        try {
            if (null != mWebView) {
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
        // The same teardown runs again here, guarded the same way, in case the activity is
        // destroyed without going through myFinish.
        try {
            if (null != mWebView) {
                mWebView.onPause();
                mWebView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private class webOnclick extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.getHitTestResult().getType();
            // Always returns true, so the WebView never handles a link itself. http and https
            // links reload in this same view, and any other scheme is logged and ignored.
            if (isWebScheme(url)) {
                view.loadUrl(url);
            } else {
                L.e(TAG, "不支持的URL:" + url);
            }
            return true;
        }

        private boolean isWebScheme(String url) {
            if (url == null) {
                return false;
            }
            // The scheme is compared case-insensitively. A null url, or one without a scheme,
            // counts as not web.
            String scheme = Uri.parse(url).getScheme();
            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

    }

    private class WebOnKey implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key-down events are considered, so the matching key-up is not consumed.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // Consuming back only while history exists; otherwise false lets the
                        // activity handle back and close.
                        if (mWebView.canGoBack()) {
                            mWebView.goBack();
                            return true;
                        }
                        break;
                }
            }
            return false;
        }
    }

}
