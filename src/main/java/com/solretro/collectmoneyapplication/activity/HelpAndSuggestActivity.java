/*
 * Shows a two-level FAQ list: a fixed top level of two categories, and, after a category is
 * tapped, the entries fetched from the server for that category. refreshFaq posts a request,
 * splits each entry's title at ">" into a display title and a type, and sorts the entries into the
 * app and device lists. refreshShowDataType copies the list for the current mShowType into mList,
 * which the adapter shares, and posts a redraw. Tapping a category switches mShowType, tapping an
 * entry opens it through AppStart, and myFinish steps back to the top level before closing.
 */
package com.solretro.collectmoneyapplication.activity;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.activity.adapter.FaqInfoDataAdapter;
import com.solretro.collectmoneyapplication.activity.base.AppBaseActivity;
import com.solretro.collectmoneyapplication.bean.AppHelpInfoBean;
import com.solretro.collectmoneyapplication.utils.AppStart;
import com.solretro.collectmoneyapplication.view.MyItemDecoration;
import com.solretro.httplibrary.app.AppInfoHttpUtils;
import com.solretro.httplibrary.app.bean.AppConfigurationInfoBean;
import com.solretro.httplibrary.app.bean.AppConfigurationInfoHttpBean;

import java.util.ArrayList;
import java.util.List;

/**
 * function: 帮助与反馈
 */

public class HelpAndSuggestActivity extends AppBaseActivity implements View.OnClickListener, FaqInfoDataAdapter.OnItemClickListener {

    private SwipeRefreshLayout mSwipeRefreshFaq;
    private RecyclerView mRvFaq;
    private TextView tv_faq_feedback;

    private AppInfoHttpUtils mAppInfoHttpUtils;

    /**
     * Handed to the adapter once and then refilled in place, so the adapter always reads this same
     * object.
     */
    private List<AppHelpInfoBean> mList;
    private FaqInfoDataAdapter mAdapter;

    private List<AppHelpInfoBean> mListSystem;
    private List<AppHelpInfoBean> mListApp;
    private List<AppHelpInfoBean> mListDevice;

    /**
     * mShowType holds the level on screen: SYSTEM_TYPE is the category list, while APP_TYPE and
     * DEVICE_TYPE show fetched entries.
     */
    private static final int SYSTEM_TYPE = 0, APP_TYPE = 1, DEVICE_TYPE = 2 ,OTHER_TYPE = 3;
    private int mShowType = SYSTEM_TYPE;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_faq;
    }

    @Override
    protected void initListener() {
        mSwipeRefreshFaq.setOnRefreshListener(this::refreshFaq);
        tv_faq_feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ProblemAndSuggestActivity.class);
                // Maps the level on screen to the feedback type: system gives 3, app gives 1 and
                // device gives 2. Any other level adds no extra.
                switch (mShowType) {
                    case SYSTEM_TYPE:
                        intent.putExtra("SUGGEST_TYPE", 3);
                        break;
                    case APP_TYPE:
                        intent.putExtra("SUGGEST_TYPE", 1);
                        break;
                    case DEVICE_TYPE:
                        intent.putExtra("SUGGEST_TYPE", 2);
                        break;
                }
                startActivity(intent);
            }
        });
    }

    @Override
    protected void initData() {
        // Uses the views that initView looks up, so it must run after initView.
        if (null != mTvTopTitle) {
            mTvTopTitle.setText(R.string.user_faq);
        }
        if (null != mToolbar)
            mToolbar.setNavigationIcon(R.mipmap.money_i_arrow_ic2);


        mList = new ArrayList<>();

        mListSystem = new ArrayList<>();
        mListApp = new ArrayList<>();
        mListDevice = new ArrayList<>();
        // Each category carries a key, "APP" or "DEVICE", as its context; onItemClick matches that
        // key to pick the next level.
        mListSystem.add(new AppHelpInfoBean(getString(R.string.frame_feedback_type_about_app), "APP"));
        mListSystem.add(new AppHelpInfoBean(getString(R.string.frame_feedback_type_about_device), "DEVICE"));

        mList.addAll(mListSystem);

        mAdapter = new FaqInfoDataAdapter(mContext, mList, this);
        mRvFaq.setAdapter(mAdapter);
        // Fetches entries at once so they are ready when a category is tapped; until a reply
        // arrives, the app and device lists are empty.
        refreshFaq();

    }

    @Override
    protected void initView() {
        mRvFaq = findViewById(R.id.rv_faq);
        tv_faq_feedback = findViewById(R.id.tv_faq_feedback);
        mSwipeRefreshFaq = findViewById(R.id.swipe_refresh_faq);
        mRvFaq.setLayoutManager(new LinearLayoutManager(mContext));
        mRvFaq.addItemDecoration(new MyItemDecoration(mContext, 1, 1, getResources().getColor(R.color.public_press_bg)));
    }


    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemClick(int pos) {
        // Ignores a position beyond the current list, which can happen after the list has been
        // refilled.
        if (mList.size() > pos) {
            AppHelpInfoBean bean = mList.get(pos);
            String context = bean.getAppContext();
            String title = bean.getAppTitle();
            if (mShowType == SYSTEM_TYPE) {
                if (context.equals("APP")) {
                    mShowType = APP_TYPE;
                } else if (context.equals("DEVICE")) {
                    mShowType = DEVICE_TYPE;
                }else if (context.equals("OTHER")){
                    Intent intent = new Intent(mContext, ProblemAndSuggestActivity.class);
                    intent.putExtra("SUGGEST_TYPE",4);
                    startActivity(intent);
                    return;
                }
                // A context matching none of the keys leaves the level at SYSTEM_TYPE, and the
                // same list is simply redrawn.
                refreshShowDataType(mShowType);
            } else {
                // At an entry level, the context is the entry's content, and it is passed on with
                // its title and the level.
                AppStart.startAppFaq(mContext, context, title, mShowType);
            }
        }
    }

    public void refreshFaq() {
        if (mAppInfoHttpUtils == null)
            mAppInfoHttpUtils = new AppInfoHttpUtils();
        mAppInfoHttpUtils.postAppConfigurationInfo("4", new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T data) {
                super.onSuccess(data);

                if (mSwipeRefreshFaq != null) {
                    mSwipeRefreshFaq.setRefreshing(false);
                }

                if (data instanceof AppConfigurationInfoHttpBean) {
                    AppConfigurationInfoHttpBean bean = (AppConfigurationInfoHttpBean) data;
                    List<AppConfigurationInfoBean> tList = bean.getData().getList();
                    // Both lists are cleared first, so a repeated refresh replaces entries instead
                    // of appending duplicates.
                    mListApp.clear();
                    mListDevice.clear();
                    for (AppConfigurationInfoBean beanAppRemoteControl : tList) {

                        String appContext = beanAppRemoteControl.getAppContext();
                        String appTitle = beanAppRemoteControl.getAppTitle();

                        // Only titles containing ">" are kept. For example, "Login fails>APP"
                        // becomes title "Login fails" with type "APP" and goes to mListApp. A type
                        // equal to the device string resource goes to mListDevice, and any other
                        // type is dropped. Because split uses -1, "Title>" yields an empty type,
                        // which is dropped. Text after a second ">" is ignored.
                        if (appTitle.contains(">")) {
                            String[] split = appTitle.split(">", -1);
                            String appTitle_1 = split[0];
                            String appType_1 = split[1];
                            AppHelpInfoBean bean1 = new AppHelpInfoBean(appTitle_1, appContext, beanAppRemoteControl.getCreateTime(), appType_1);
                            if(appType_1.equalsIgnoreCase("APP")){
                                mListApp.add(bean1);
                            }else if(appType_1.equalsIgnoreCase(getString(R.string.device))){
                                mListDevice.add(bean1);
                            }
                        }

                    }
                    // 显示指定数据
                    refreshShowDataType(mShowType);
                }

            }

            @Override
            public <T> void onFail(T data) {
                super.onFail(data);
                if (mSwipeRefreshFaq != null) {
                    mSwipeRefreshFaq.setRefreshing(false);
                }
            }
        });

    }

    /**
     * 更新展示
     *
     * @param type 更新的数据
     */
    private void refreshShowDataType(int type) {
        // Any other value leaves mList unchanged, but the adapter is still notified.
        switch (type) {
            case SYSTEM_TYPE:
                mList.clear();
                mList.addAll(mListSystem);
                break;
            case APP_TYPE:
                mList.clear();
                mList.addAll(mListApp);
                break;
            case DEVICE_TYPE:
                mList.clear();
                mList.addAll(mListDevice);
                break;

        }

        // The redraw is posted to mHandler rather than run here, so it happens on that handler's
        // looper after mList is already refilled.
        mHandler.post(() -> {
            if (mAdapter != null){
                mAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    protected void uiHandlerMessage(Message msg) {

    }


    @Override
    protected void myFinish() {
        // Back from an entry level returns to the category list; only back from the category list
        // closes the screen.
        if (mShowType != SYSTEM_TYPE) {
            mShowType = SYSTEM_TYPE;
            refreshShowDataType(mShowType);
        } else {
            super.myFinish();
        }
    }

}
