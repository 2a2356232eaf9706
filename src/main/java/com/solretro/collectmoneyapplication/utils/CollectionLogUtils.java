/*
 * Keeps the local collection-record database in step with the server. downloadCollectionLogData
 * pages the user's records from the server into DBHelper. When paging ends it sets the all-done
 * flag and calls uploadUpdateHttpData. That method sends the records DBHelper.getLocalRecordTable
 * returns, one at a time, each after the previous one succeeds. updateCollectionLog sends a single
 * record on its own, with its own retry counter. getInstance hands out one lazily created shared
 * instance, but the constructor is public, so an instance made with new keeps separate flags and
 * queue.
 */
package com.solretro.collectmoneyapplication.utils;

import android.os.Handler;
import android.os.Looper;

import com.solretro.collectmoneyapplication.Listener.OnResponseListenerIm;
import com.solretro.collectmoneyapplication.MyApplication;
import com.solretro.collectmoneyapplication.db.TableUtils;
import com.solretro.daolibrary.bean.RecordTable;
import com.solretro.daolibrary.db.DBHelper;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.bean.CollectionLogsHttpBean;
import com.solretro.httplibrary.bean.DeviceLogAddHttpBean;

import java.util.LinkedList;
import java.util.List;


public class CollectionLogUtils {

    /**
     * True while a list request is in flight. Both callbacks clear it before doing anything else.
     */
    private boolean mDownloadCollectionLogStatus = false;
    /**
     * True from the start of one uploadUpdateHttpData request until its callback, so only one
     * record is in flight at a time. It is also cleared on every early return.
     */
    private boolean mUpdateCollectionLogStatus = false;
    /**
     * Set when paging ends. After that, downloadCollectionLogData with a listener skips the
     * network, reports success and starts the upload. updateCollectionLog reads it to decide
     * whether to store the server's copy. Only setDownloadCollectionLogAllOk clears it.
     */
    private boolean mDownloadCollectionLogAllOk = false;
    /**
     * Reset to 0 by any successful page, so one automatic retry is allowed per run of failures.
     */
    private int mDownloadErrNumber = 0;//下载收款记录失败次数
    /**
     * 0 means not yet known. A request reloads it from the database maximum (whole history or the
     * period), and each successful page resets it to 0. The next page is therefore asked for with
     * the highest id stored after this page was saved.
     */
    private long mMaxByUser = 0;//加载收款记录起始id
    /**
     * -1 means the total is unknown. The first successful response while it is -1 only records the
     * total and repeats the request. The field goes back to -1 when the download finishes.
     */
    private long mServerCount = -1;//加载收款记录总个数
    private onDownloadCollectionLogListener mOnDownloadCollectionLogListener;
    /**
     * Upload queue. The head is the record being sent and is removed only after a successful
     * response, so a failed upload stays first for the next call.
     */
    private LinkedList<RecordTable> mRecordTableList = new LinkedList<>();

    private static volatile CollectionLogUtils sDownloadCollectionLogUtils;

    /**
     * Bound to the main looper, so the delayed retries in both onFail handlers run on the UI
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Consecutive failures of updateCollectionLog. It is one counter for the whole instance, so
     * failures of different records add to the same count.
     */
    private volatile int mAddCollectionLogErr = 0;
    /**
     * Counts records given up after three failed attempts. This class only ever increments it.
     */
    private volatile int mAddCollectionLogErrNumber = 0;

    /**
     * Double-checked locking: the volatile field makes the instance created inside the lock
     * visible to threads that take the unlocked fast path.
     */
    public static CollectionLogUtils getInstance() {
        if (sDownloadCollectionLogUtils == null) {
            synchronized (CollectionLogUtils.class) {
                if (sDownloadCollectionLogUtils == null) {
                    sDownloadCollectionLogUtils = new CollectionLogUtils();
                }
            }
        }
        return sDownloadCollectionLogUtils;
    }

    private AppHttpUtils mAppHttpUtils;

    public CollectionLogUtils() {
        mAppHttpUtils = new AppHttpUtils();
    }

    public void setDownloadCollectionLogAllOk(boolean ok) {
        mDownloadCollectionLogAllOk = ok;
    }

    public boolean isDownloadCollectionLogAllOk() {
        return mDownloadCollectionLogAllOk;
    }

    /**
     * Times 0 and 0 page through the user's whole history, starting from DBHelper.getMaxByUser.
     * Continuing after a large total also goes through this form.
     */
    public void downloadCollectionLogData(onDownloadCollectionLogListener onDownloadCollectionLogListener) {
        downloadCollectionLogData(0, 0, onDownloadCollectionLogListener);
    }


    /**
     * 下载收款记录所有数据(分页)
     */
    public void downloadCollectionLogData(long startTime, long endTime, onDownloadCollectionLogListener onDownloadCollectionLogListener) {
        // After the full download, a call with a listener makes no request. It keeps the listener,
        // reports onDownloadOk and starts the upload queue. A null listener falls through to a
        // normal request.
        if (onDownloadCollectionLogListener != null && mDownloadCollectionLogAllOk) {
            L.iw("全部记录下载完成,开始上传本地未上传的记录");
            mOnDownloadCollectionLogListener = onDownloadCollectionLogListener;
            onDownloadCollectionLogListener.onDownloadOk();
            uploadUpdateHttpData();
            return;
        }
        // Only one list request at a time. This caller's listener is dropped; the earlier one
        // stays registered and gets the outcome.
        if (mDownloadCollectionLogStatus) {
            L.iw("已经在下载收款记录了");
            return;
        }
        mOnDownloadCollectionLogListener = onDownloadCollectionLogListener;

        // Without a positive user id nothing is requested. The listener is stored but never
        // called.
        long userId = SP.getInstance().getUserId();
        if (userId <= 0) {
            L.iw("用户id异常,可能没有登录,不拉取数据userId=" + userId);
            return;
        }
        int pageSize = 100;
        String startTimes = "";
        String endTimes = "";
        // Times 0 and 0 select untimed mode. Any other pair selects a period, sent as formatted
        // date strings, and first probes the server total with a page size of 1.
        if (startTime == 0 && endTime == 0) {
            if (mMaxByUser == 0) {
                mMaxByUser = DBHelper.getInstance().getMaxByUser(userId);
            }
        } else {
            startTimes = TimeUtil.getDateDefault(startTime);
            endTimes = TimeUtil.getDateDefault(endTime);
            if (mServerCount == -1) {
                //只取一条,用于获取服务器记录总条数
                pageSize = 1;
            }
            // Once the server total is known, the period counts as done when the local count for
            // it reaches that total. For example, a total of 250 with 250 local rows finishes here
            // without a request.
            long localRecordCount = DBHelper.getInstance().getLocalRecordCount(userId, startTime, endTime);
            if (mServerCount != -1) {
                if (localRecordCount >= mServerCount) {
                    if (mOnDownloadCollectionLogListener != null) {
                        mOnDownloadCollectionLogListener.onDownloadOk();
                    }
                    mServerCount = -1;
                    L.iw("getSysCollectionLogsPage:下载收款记录完成");
                    mDownloadCollectionLogAllOk = true;
                    uploadUpdateHttpData();
                    return;
                }
            }
            // For a period, the start id is the highest stored id inside that period.
            if (mMaxByUser == 0) {
                long periodMaxId = DBHelper.getInstance().getPeriodMaxByUser(userId, startTime, endTime);
                mMaxByUser = periodMaxId;
            }
        }
        // Set just before the request, so the guard above blocks overlapping calls until a
        // callback clears it.
        mDownloadCollectionLogStatus = true;
        int finalPageSize = pageSize;
        mAppHttpUtils.postCollectionLogList(userId, mMaxByUser, finalPageSize, startTimes, endTimes, new OnResponseListenerIm() {
            @Override
            public <T> void onSuccess(T entity) {
                super.onSuccess(entity);
                mDownloadCollectionLogStatus = false;
                mDownloadErrNumber = 0;
                // A response of another type clears the busy flag but stores nothing and calls no
                // listener.
                if (entity instanceof CollectionLogsHttpBean) {
                    CollectionLogsHttpBean collectionLogsHttpBean = (CollectionLogsHttpBean) entity;
                    CollectionLogsHttpBean.DataEntity data = collectionLogsHttpBean.getData();
                    long total = data == null ? 0 : data.getTotal();
                    // Cleared so the next call reloads the start id from the database, which now
                    // includes this page.
                    mMaxByUser = 0;
                    // The first response of a run only supplies the total; its list is not stored,
                    // and the same request is sent again. This holds in untimed mode as well,
                    // where that first request already asked for 100.
                    if (mServerCount == -1) {
                        mServerCount = total;
                        downloadCollectionLogData(startTime, endTime, mOnDownloadCollectionLogListener);
                    } else {
                        if (data != null) {
                            List<RecordTable> recordTable = TableUtils.getRecordTable(data.getList());
                            DBHelper.getInstance().addRecordTable(recordTable);
                        }
                        // A total above 100 leads to another request through the untimed overload
                        // (times 0 and 0), whatever times this run began with. Otherwise the
                        // download ends; for example, a total of 80 stores this page and finishes.
                        if (total > 100) {
                            downloadCollectionLogData(mOnDownloadCollectionLogListener);
                        } else {
                            if (mOnDownloadCollectionLogListener != null) {
                                mOnDownloadCollectionLogListener.onDownloadOk();
                            }
                            L.iw("getSysCollectionLogsPage:下载收款记录完成");
                            mDownloadCollectionLogAllOk = true;
                            mServerCount = -1;
                            uploadUpdateHttpData();
                        }
                    }
                }
            }

            @Override
            public <T> void onFail(T errData) {
                mDownloadCollectionLogStatus = false;
                // One automatic retry after 1 s, and only while a network is connected. The
                // counter rises inside the delayed task and is reset only by a successful page, so
                // the next failure goes straight to onDownloadFailure. Without a network nothing
                // is retried and the listener is not told.
                if (mDownloadErrNumber < 1) {
                    if (NetWorkInfoUtils.isNetworkConnected(MyApplication.getInstance())) {
                        L.e("下载收款记录失败后重试一次失败:" + mMaxByUser);
                        mHandler.postDelayed(() -> {
                            mDownloadErrNumber++;
                            downloadCollectionLogData(startTime, endTime, mOnDownloadCollectionLogListener);
                        }, 1000);
                    } else {
                        L.e("下载收款记录失败,网络异常" + mMaxByUser);
                    }
                } else {
                    L.e("下载收款记录失败:" + mMaxByUser);
                    if (mOnDownloadCollectionLogListener != null) {
                        mOnDownloadCollectionLogListener.onDownloadFailure();
                    }
                }
            }
        });
    }


    /**
     * 上传更新Http记录
     */
    private synchronized void uploadUpdateHttpData() {
        // The lock only covers this method body. The flag covers the wait until the callback runs.
        if (mUpdateCollectionLogStatus) {
            L.iw("当前为上传记录状态");
            return;
        }
        mUpdateCollectionLogStatus = true;
        // The queue is refilled from the database only when it is empty. An empty result ends the
        // chain.
        if (mRecordTableList == null || mRecordTableList.isEmpty()) {
            long userId = SP.getInstance().getUserId();
            if (userId <= 0) {
                mUpdateCollectionLogStatus = false;
                return;
            }
            List<RecordTable> localRecordTable = DBHelper.getInstance().getLocalRecordTable(userId);
            if (localRecordTable == null || localRecordTable.size() <= 0) {
                L.iw("本地全部记录上传完成");
                mUpdateCollectionLogStatus = false;
                return;
            }
            L.iw("补充上传本地记录:" + localRecordTable.size() + "\n" + localRecordTable.get(0).toString());
            mRecordTableList.addAll(localRecordTable);
        }

        RecordTable recordTable = mRecordTableList.getFirst();
        if (recordTable == null) {
            L.iw("本地全部记录上传完成");
            mUpdateCollectionLogStatus = false;
            return;
        }
        // Null fields are sent as 0 rather than rejected.
        long deviceId = recordTable.getDeviceId() == null ? 0 : recordTable.getDeviceId();
        long amountNum = recordTable.getAmountNum() == null ? 0 : recordTable.getAmountNum();
        int sourceType = recordTable.getSourceType() == null ? 0 : recordTable.getSourceType();
        long localTime = recordTable.getLocalTime() == null ? 0 : recordTable.getLocalTime();
        String phoneInfo = AppPhoneInfoUtils.getPhoneInfo();
        String phoneVersion = AppPhoneInfoUtils.getPhoneVersion();
        int phoneInfoId = SP.getInstance().getPhoneInfoId();
        mAppHttpUtils.postAddCollectionLog(deviceId
                , amountNum
                , sourceType
                , phoneInfo
                , phoneVersion
                , phoneInfoId
                , localTime, new OnResponseListenerIm() {
                    @Override
                    public <T> void onSuccess(T entity) {
                        super.onSuccess(entity);
                        mUpdateCollectionLogStatus = false;
                        // Guards removeFirst, which throws on an empty LinkedList.
                        if (mRecordTableList == null || mRecordTableList.isEmpty()) {
                            L.e("mRecordTableList=" + mRecordTableList);
                            return;
                        }
                        mRecordTableList.removeFirst();
                        // The server's copy is saved and the next record is sent. For any other
                        // response type the record is still dequeued, but the chain stops.
                        if (entity instanceof DeviceLogAddHttpBean) {
                            RecordTable recordTable = TableUtils.getRecordTable(((DeviceLogAddHttpBean) entity).getData());
                            DBHelper.getInstance().addRecordTable(recordTable);
                            uploadUpdateHttpData();
                        }
                    }

                    @Override
                    public <T> void onFail(T errData) {
                        L.e("postAddDeviceLog失败");
                        // The record stays at the head of the queue. Nothing here restarts the
                        // upload; it waits until a later download call reaches
                        // uploadUpdateHttpData.
                        mUpdateCollectionLogStatus = false;
                        //TODO 上传失败暂不做处理
                    }
                });
    }

    /**
     * 更新收款记录到服务器
     */
    public void updateCollectionLog(RecordTable recordTable) {
        // Sends one record outside the upload queue and its busy flag, so it can overlap
        // uploadUpdateHttpData. recordTable must not be null.
        long deviceId = recordTable.getDeviceId() == null ? 0 : recordTable.getDeviceId();
        long amountNum = recordTable.getAmountNum() == null ? 0 : recordTable.getAmountNum();
        int sourceType = recordTable.getSourceType() == null ? 0 : recordTable.getSourceType();
        long localTime = recordTable.getLocalTime() == null ? 0 : recordTable.getLocalTime();
        String phoneInfo = AppPhoneInfoUtils.getPhoneInfo();
        String phoneVersion = AppPhoneInfoUtils.getPhoneVersion();
        int phoneInfoId = SP.getInstance().getPhoneInfoId();
        mAppHttpUtils.postAddCollectionLog(deviceId
                , amountNum
                , sourceType
                , phoneInfo
                , phoneVersion
                , phoneInfoId
                , localTime, new OnResponseListenerIm() {
                    @Override
                    public <T> void onSuccess(T entity) {
                        super.onSuccess(entity);
                        mAddCollectionLogErr = 0;
                        // Before the download has finished, the returned record is not written to
                        // the database that paging reads its start id from. After that, it is
                        // saved with the id the server returned.
                        if (mDownloadCollectionLogAllOk) {
                            if (entity instanceof DeviceLogAddHttpBean) {
                                RecordTable recordTable = TableUtils.getRecordTable(((DeviceLogAddHttpBean) entity).getData());
                                DBHelper.getInstance().addRecordTable(recordTable);
                                L.iw("收款记录下载完成,上传收款记录的时候同时保存更新MaxId:" + recordTable.getMaxId());
                            }
                        } else {
                            L.iw("收款记录未下载完成,只上传收款记录到服务器,不更新MaxId");
                        }
                    }

                    @Override
                    public <T> void onFail(T errData) {
                        super.onFail(errData);
                        // Retries the same record every 5 s. Fail 1 and fail 2 each schedule a
                        // retry; fail 3 gives up, counts the record and resets the counter.
                        mAddCollectionLogErr++;
                        if (mAddCollectionLogErr < 3) {
                            mHandler.postDelayed(() -> {
                                updateCollectionLog(recordTable);
                            }, 5000);
                        } else {
                            //TODO 上传失败暂不做处理
                            mAddCollectionLogErrNumber++;
                            mAddCollectionLogErr = 0;
                        }
                        L.e("updateCollectionLog失败:" + mAddCollectionLogErr + "\n" + recordTable.toString());
                    }
                });
    }


    /**
     * Receives onDownloadOk when paging ends or had already ended. Receives onDownloadFailure for
     * a failure that comes after the single retry has been used.
     */
    public interface onDownloadCollectionLogListener {
        void onDownloadOk();

        void onDownloadFailure();
    }
}
