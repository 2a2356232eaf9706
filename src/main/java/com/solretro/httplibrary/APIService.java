/*
 * Declares the Retrofit endpoints of the app's HTTP backend. They cover login, registration and
 * third-party binding, account and phone records, verification codes, SIM and card info, and app
 * and firmware versions. They also cover devices and their collection logs and reports, feedback,
 * image upload, orders and messages. Every method except downloadOtaFile POSTs a Map as the JSON
 * body to a path relative to the base URL set in RetrofitUtils, and returns an unsent Call typed
 * to the bean that Gson parses the reply into. The implementation comes from
 * APIServiceIm.httpPost(), and a returned Call can be passed to HttpBaseUtils.post, which enqueues
 * it and routes the parsed bean by its status.
 */
package com.solretro.httplibrary;

import com.solretro.httplibrary.bean.AccountHttpUpdateBean;
import com.solretro.httplibrary.bean.AccountPhoneInfoBean;
import com.solretro.httplibrary.bean.AccountPhoneInfoListBean;
import com.solretro.httplibrary.bean.BindThirdHttpBean;
import com.solretro.httplibrary.bean.CardInfoHttpBean;
import com.solretro.httplibrary.bean.CollectionLogsHttpBean;
import com.solretro.httplibrary.bean.CollectionLogsOfDayBean;
import com.solretro.httplibrary.bean.CollectionLogsOfMonthBean;
import com.solretro.httplibrary.bean.CollectionLogsOfWeekBean;
import com.solretro.httplibrary.bean.CommodityOrderBean;
import com.solretro.httplibrary.bean.CommodityOrderListBean;
import com.solretro.httplibrary.bean.CommodityOrderListPageBean;
import com.solretro.httplibrary.bean.ConfMqttHttpBean;
import com.solretro.httplibrary.bean.DeviceListHttpBean;
import com.solretro.httplibrary.bean.DeviceLogAddHttpBean;
import com.solretro.httplibrary.bean.DeviceUpdateHttpBean;
import com.solretro.httplibrary.bean.FeedbackHttpBean;
import com.solretro.httplibrary.bean.LoginHttpBean;
import com.solretro.httplibrary.bean.MessageInfoHttpBean;
import com.solretro.httplibrary.bean.MovePwdHttpBean;
import com.solretro.httplibrary.bean.SimInfoHttpBean;
import com.solretro.httplibrary.bean.UpdateListHttpBean;
import com.solretro.httplibrary.bean.VerificationCodeHttpBean;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Retrofit generates the implementation at runtime from these annotations, so each method needs
 * only its verb, path and parameter types, and the map keys are not checked here. Paths have no
 * leading slash, so they are appended to the base URL's path instead of replacing it.
 * postAddDevice, postUpdateDevice and postDeleteDevice all post to
 * sysDevice/saveOrUpdateSysDevice, so only the map the caller builds tells them apart.
 */
public interface APIService {

    /**
     * 登录
     * @param map
     * @return
     */
    @POST("login")
    Call<LoginHttpBean> postLogin(@Body Map<String, Object> map);
    /**
     * 注册
     * @param map
     * @return
     */
    @POST("register")
    Call<LoginHttpBean> postRegister(@Body Map<String, Object> map);
    /**
     * 第三方登录
     * @param map
     * @return
     */
    @POST("thirdLogin")
    Call<LoginHttpBean> postThirdLogin(@Body Map<String, Object> map);


    /**
     * 修改账户信息
     * @param map
     * @return
     */
    @POST("sysAccount/saveOrUpdateSysAccount")
    Call<AccountHttpUpdateBean> postUpdateAccountInfo(@Body Map<String, Object> map);


    /**
     * 获取账户电话记录
     * @param map
     * @return
     */
    @POST("sysAccountPhone/getSysAccountPhonePage")
    Call<AccountPhoneInfoListBean> postAccountPhoneLogs(@Body Map<String, Object> map);


    /**
     * 添加账户电话
     * @param map
     * @return
     */
    @POST("sysAccountPhone/saveOrUpdateSysAccountPhone")
    Call<AccountPhoneInfoBean> postAddAccountPhone(@Body Map<String, Object> map);


    /**
     * 修改密码
     * @param map
     * @return
     */
    @POST("sysAccount/updateSysAccountPassword")
    Call<MovePwdHttpBean> postMovePwd(@Body Map<String, Object> map);

    /**
     * 获取验证码
     * @param map
     * @return
     */
    @POST("checkCode/send")
    Call<VerificationCodeHttpBean> sendVerificationCode(@Body Map<String, Object> map);
    /**
     * 获取SIM信息
     * @param map
     * @return
     */
    @POST("simInfo/getSimInfo")
    Call<SimInfoHttpBean> postSimInfo(@Body Map<String, String> map);
    /**
     * app最新版本
     * @param map
     * @return
     */
    @POST("sysAppVersion/getLastSysAppVersion")
    Call<UpdateListHttpBean> postLastSysAppVersion(@Body Map<String, Object> map);
    /**
     * 固件新版本
     * @param map
     * @return
     */
    @POST("sysFirmwareVersion/getFirmwareChildList")
    Call<UpdateListHttpBean> postFirmwareChildList(@Body Map<String, Object> map);
    @Streaming
    @GET
    Call<ResponseBody> downloadOtaFile(@Url String url);

    /**
     * 绑定第三方帐号
     * @param map
     * @return
     */
    @POST("sysAccountThirdBind/saveSysAccountThirdBind")
    Call<BindThirdHttpBean> postBindThird(@Body Map<String, Object> map);
    /**
     * 获取第三方配置信息
     * @param map
     * @return
     */
    @POST("confMqtt/getConfMqttLast")
    Call<ConfMqttHttpBean> postConfMqtt(@Body Map<String, Object> map);
    /**
     * 获取卡信息
     * @param map
     * @return
     */
    @POST("wulianSIM/getCardInfo")
    Call<CardInfoHttpBean> postCardInfo(@Body Map<String, Object> map);

    /**
     * 添加设备
     * @param map
     * @return
     */
    @POST("sysDevice/saveOrUpdateSysDevice")
    Call<DeviceUpdateHttpBean> postAddDevice(@Body Map<String, Object> map);

    /**
     * 获取设备列表
     * @param map
     * @return
     */
    @POST("sysDevice/getSysDevicePage")
    Call<DeviceListHttpBean> postDeviceList(@Body Map<String, Object> map);
    /**
     * 修改设备信息
     * @param map
     * @return
     */
    @POST("sysDevice/saveOrUpdateSysDevice")
    Call<DeviceUpdateHttpBean> postUpdateDevice(@Body Map<String, Object> map);
    /**
     * 删除设备
     * @param map
     * @return
     */
    @POST("sysDevice/saveOrUpdateSysDevice")
    Call<DeviceUpdateHttpBean> postDeleteDevice(@Body Map<String, Object> map);

    /**
     * 添加采集记录
     * @param map
     * @return
     */
    @POST("sysCollectionLogs/saveOrUpdateSysCollectionLogs")
    Call<DeviceLogAddHttpBean> postAddCollectionLog(@Body Map<String, Object> map);

    /**
     * Daily report of collection logs. The week and month variants post to parallel report/ paths,
     * and each reply is parsed into its own bean class, so the three calls are not
     * interchangeable.
     */
    @POST("report/getSysCollectionLogsOfDay")
    Call<CollectionLogsOfDayBean> postSysCollectionLogsOfDay(@Body Map<String, Object> map);
    /**
     * Week report, parsed into its own bean.
     */
    @POST("report/getSysCollectionLogsOfWeek")
    Call<CollectionLogsOfWeekBean> postSysCollectionLogsOfWeek(@Body Map<String, Object> map);
    /**
     * Month report. Its response type differs from the day and week ones, so code that switches
     * between periods must pick the method and the bean that match.
     */
    @POST("report/getSysCollectionLogsOfMonth")
    Call<CollectionLogsOfMonthBean> postSysCollectionLogsOfMonth(@Body Map<String, Object> map);


    /**
     * 获取采集记录集合
     * @param map
     * @return
     */
    @POST("sysCollectionLogs/getSysCollectionLogsPage")
    Call<CollectionLogsHttpBean> postCollectionLogList(@Body Map<String, Object> map);
    /**
     * app反馈日志
     * @param map
     * @return
     */
    @POST("sysFeedback/saveOrUpdateSysFeedback")
    Call<FeedbackHttpBean> postFeedback(@Body Map<String, Object> map);

    /**
     * 上传图片
     * @param map
     * @return
     */
    @POST("file/uploadImg")
    Call<BaseStringHttpBean> postUploadImg(@Body Map<String, Object> map);
    /**
     * 合成二维码并上传生成URL地址
     * @param map
     * @return
     */
    @POST("file/uploadHtmlForPays")
    Call<BaseStringHttpBean> postMergerQrCode(@Body Map<String, Object> map);

    /**
     * 上报SessionId
     * @param map
     * @return
     */
    @POST("sysAccountActive/saveOrUpdateSysAccountActive")
    Call<BaseHttpBean> postAccountActive(@Body Map<String, Object> map);
    /**
     * 新建订单
     * @param map
     * @return
     */
    @POST("sysAccountOrder/saveOrUpdateSysAccountOrder")
    Call<CommodityOrderBean> postAddOrder(@Body Map<String, Object> map);
    /**
     * 订单列表
     * @param map
     * @return
     */
    @POST("sysAccountOrder/getSysAccountOrderPage")
    Call<CommodityOrderListPageBean> postOrderListPage(@Body Map<String, Object> map);
    /**
     * 订单列表
     * @param map
     * @return
     */
    @POST("sysAccountOrder/getSysAccountOrderAll")
    Call<CommodityOrderListBean> postOrderListAll(@Body Map<String, Object> map);

    /**
     * 消息列表
     * @param map
     * @return
     */
    @POST("sysMessage/getSysMessagePage")
    Call<MessageInfoHttpBean> postSysMessagePage(@Body Map<String, Object> map);
    /**
     * 删除消息
     * @param map
     * @return
     */
    @POST("sysMessage/delSysMessage")
    Call<BaseHttpBean> postDeleteMessage(@Body Map<String, Object> map);




}
