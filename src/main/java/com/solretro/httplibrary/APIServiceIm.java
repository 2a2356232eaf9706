/*
 * Holds one shared APIService that is built lazily from RetrofitUtils, so all callers use the same
 * OkHttp client until resetAPIService clears it.
 */
package com.solretro.httplibrary;

public class APIServiceIm {
    private static APIServiceIm sAPIServiceIm;
    /**
     * Marked volatile so that the double-checked creation in httpPost publishes a fully built
     * proxy to other threads.
     */
    private volatile APIService mAPIService;//通过反射原理动态生成retrofit的接口实现者

    /**
     * 单例模式
     *
     * @return
     */
    public static synchronized APIServiceIm getInstance() {
        if (sAPIServiceIm == null) {
            sAPIServiceIm = new APIServiceIm();
        }
        return sAPIServiceIm;
    }
    /**
     * 获取HTTP请求接口，供业务层诸如APIService service = APIServiceIm.getInstance().httpPost();p;格式调用接口
     *
     * @return
     */
    public APIService httpPost() {
        if (mAPIService == null) {
            synchronized (APIServiceIm.class) {
                if (mAPIService == null) {
                    mAPIService = RetrofitUtils.getRetrofit().create(APIService.class);
                }
            }
        }
        return mAPIService;
    }

    /**
     * 获取HTTP请求接口，供业务层诸如APIService service = APIServiceIm.getInstance().httpPost();p;格式调用接口
     *
     * @return
     */
    public APIService httpPost(int times) {
        // times only matters when no service is cached yet. After httpPost() has run, httpPost(60)
        // returns the existing service, which keeps HttpConfig.HTTP_TIMEOUT.
        if (mAPIService == null) {
            synchronized (APIServiceIm.class) {
                if (mAPIService == null) {
                    mAPIService = RetrofitUtils.getRetrofit(times).create(APIService.class);
                }
            }
        }
        return mAPIService;
    }

    /**
     * The next httpPost call then builds a new client, which reads the current HttpConfig values
     * and takes that call's timeout.
     */
    public void resetAPIService() {
        mAPIService = null;
    }
}
