/*
 * Shows a logout notice as a dialog-styled activity and ends the session as soon as the activity
 * is created. onCreate inflates the layout, sizes the window, fills title and content from intent
 * extras, then broadcasts a local logout, removes the push alias and clears preferences and the
 * database. Tapping OK starts LoginActivity in a fresh task that replaces this one. onNewIntent
 * only refreshes the texts, so the cleanup runs once per creation.
 */
package com.solretro.collectmoneyapplication.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solretro.ailipushlibrary.AliPushUtils;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.LoginActivity;
import com.solretro.collectmoneyapplication.config.BroadcastConfig;
import com.solretro.collectmoneyapplication.utils.L;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.daolibrary.db.DBHelper;

/**
 * Description: 提示退出登录
 */
public class HintExitUserActivity extends Activity {
    private TextView tv_hint_data_title, tv_hint_data_context, tv_hint_data_ok;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getLayoutId() != 0) {
            setContentView(getLayoutId());
            mContext = this;
            init();
        }
    }

    private void init() {
        initView();
        initData();
        initListener();
    }

    private void initListener() {
        tv_hint_data_ok.setOnClickListener(v -> {
            exitUser();
        });
    }

    private void exitUser() {
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK finishes every activity in the task, this one included, before
        // LoginActivity starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void initData() {
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        // Touches outside the window do not finish the activity.
        setFinishOnTouchOutside(false);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        initData(title, content);
        L.i("弹框提示退出登录");
        Intent logoutIntent = new Intent(BroadcastConfig.APP_LOGIN_OUT);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(logoutIntent);
        // The alias is built from the stored user id and token, so it must be removed before
        // SP.clear wipes those values.
        AliPushUtils.getInstance().removeAlias(SP.getInstance().getUserId() + "_" + SP.getInstance().getToken(), null);
        SP.getInstance().clear();
        DBHelper.getInstance().clean();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            finish();
            return;
        }
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        initData(title, content);
    }

    private void initData(String title, String content) {
        // Missing or empty extras keep the layout's default title and content.
        if (tv_hint_data_title != null && !TextUtils.isEmpty(title)) {
            tv_hint_data_title.setText(title);
        }
        if (tv_hint_data_context != null && !TextUtils.isEmpty(content)) {
            tv_hint_data_context.setText(content);
        }
    }

    private void initView() {
        tv_hint_data_ok = findViewById(R.id.tv_hint_data_ok);
        tv_hint_data_title = findViewById(R.id.tv_hint_data_title);
        tv_hint_data_context = findViewById(R.id.tv_hint_data_context);
        WindowManager m = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (m != null && getWindow() != null) {
            Display d = m.getDefaultDisplay();
            WindowManager.LayoutParams p = getWindow().getAttributes();
            // The window is 80% of the display width, e.g. 1080 px gives 864 px.
            p.width = (int) (d.getWidth() * 0.8); //宽度设置为屏幕的0.8
            getWindow().setAttributes(p);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first Back press (repeat count 0) returns false without calling super, so Activity's
        // own Back handling is skipped for it; held-key repeats still reach super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private int getLayoutId() {
        return R.layout.dialog_exit_user;
    }
}
