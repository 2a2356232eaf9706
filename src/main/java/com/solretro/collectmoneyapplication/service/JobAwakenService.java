/*
 * A JobService that periodically starts the app's main service through AppStart.startMainService.
 * When started as an ordinary service, it schedules a persisted periodic job with id 2 that
 * targets itself. Each job run is posted to a main-thread Handler, which starts the main service
 * and then finishes the job.
 */
package com.solretro.collectmoneyapplication.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solretro.collectmoneyapplication.utils.AppStart;
import com.solretro.collectmoneyapplication.utils.L;

/**
 * <p>Description  : 5.0以上的唤醒使用.
 */
public class JobAwakenService extends JobService {

    private ComponentName mComponentName;
    private JobScheduler mJobScheduler;

    /**
     * Each start schedules again. Scheduling the same job id replaces the pending job with id 2.
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.i("JobAwakenService->onStartCommand");
        scheduleJob(getJobInfo());
        return START_STICKY;
    }

    /**
     * Returning true keeps the job active until jobFinished is called from the handler. The params
     * travel as msg.obj so the handler can finish the right job.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        //交给主线程启动主服务
        mJobHandler.sendMessage(Message.obtain(mJobHandler, 1, params));
        return true;
    }

    private Handler mJobHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                AppStart.startMainService(JobAwakenService.this);
                // false asks for no retry. The periodic job still runs again at its next period.
                // If startMainService throws, jobFinished is skipped.
                jobFinished((JobParameters) msg.obj, false);
            } catch (Exception e) {
                e.printStackTrace();
                L.e("启动服务异常2:" + e.toString());
            }
        }
    };

    @Override
    public boolean onStopJob(JobParameters params) {
        // false means a job stopped by the system is not retried.
        return false;
    }

    private void scheduleJob(JobInfo jobInfo) {
        mJobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        mJobScheduler.schedule(jobInfo);
        L.i("调度job");
    }

    // 构建jobinfo
    private JobInfo getJobInfo() {
        if (mComponentName == null) {
            mComponentName = new ComponentName(getApplicationContext(), JobAwakenService.class);
        }
        // All constraints must hold together before a run: any network, charging, and idle.
        // setPersisted requires the RECEIVE_BOOT_COMPLETED permission.
        JobInfo.Builder builder = new JobInfo.Builder(2, mComponentName);
        //需要有网络连接
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresCharging(true);
        builder.setRequiresDeviceIdle(true);
        //系统重启后是否继续执行
        builder.setPersisted(true);
        //7.0以上周期约15分钟
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 3600000 / 4 + 10 = 900010 ms, just above the 15-minute minimum period from N onward.
            // Below N the period is 60000 ms.
            builder.setPeriodic(3600000 / 4 + 10);
        } else {
            builder.setPeriodic(60000);
        }
        return builder.build();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
