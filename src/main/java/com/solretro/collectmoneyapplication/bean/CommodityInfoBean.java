/*
 * Describes one collection product: type and style codes, name, two voice URLs, image paths,
 * amount in fen, order id, an optional logo Bitmap with its path, and creation time. It is
 * Parcelable so it can pass between Android components. writeToParcel and the Parcel constructor
 * must handle the same fields in the same order. clone copies every field through the setters into
 * a new instance.
 */
package com.solretro.collectmoneyapplication.bean;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CommodityInfoBean implements Parcelable {


    /**
     * Lint checks values annotated with this against the three TYPE_ constants below. SOURCE
     * retention means nothing is checked at runtime, and mType and setType are not annotated, so
     * any int can be stored.
     */
    @IntDef({TYPE_CLASSIC, TYPE_LIFE, TYPE_GOD_OF_WEALTH})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ProductType {
    }

    public static final int TYPE_CLASSIC = 1;//经典型
    public static final int TYPE_LIFE = 2;//生活型
    public static final int TYPE_GOD_OF_WEALTH = 3;//招财猫

    /**
     * The style values reuse 1 to 3, the same numbers as the product types, so a bare int does not
     * show which set it comes from.
     */
    @IntDef({TYPE_STYLE_1, TYPE_STYLE_2, TYPE_STYLE_3})
    @Retention(RetentionPolicy.SOURCE)
    public @interface StyleType {
    }

    public static final int TYPE_STYLE_1 = 1;//样式 1
    public static final int TYPE_STYLE_2 = 2;//样式 2
    public static final int TYPE_STYLE_3 = 3;//样式 3


    private long mId;//本地保存的 id
    private int mType;//商品的类型 ProductType: 经典型、生活型、招财猫
    private int mStyleType;//样式类型 StyleType: 样式 1、 样式 2、样式 3
    private String mName;//商品名称
    /**
     * Defaults to "" so beans built without voice URLs don't hold null, while constructors that
     * take URLs store whatever they are given, null included.
     */
    private String mWxPlayUrl = "";//播放语音 地址
    private String mZfbPlayUrl = "";//播放语音 地址
    private String mShowUrlPath;//需要展示的图片
    private String mBgUrlPath;//背景的地址
    private String mMergeUrlPath;//合成的图片的地址
    /**
     * Example: 1234 here means 12.34 yuan.
     */
    private int mMoney;//需要收款的金额 单位是分
    private String mOrderId;//订单 id
    /**
     * Transient, so Java serialization skips the logo. The Parcel path writes and reads it
     * explicitly.
     */
    private transient Bitmap mQrCodeLogo = null;//收款码的 logo
    private String mQrCodeLogoUrlPath;//收款码 logo
    private long mCreateTime;//创建时间

    public CommodityInfoBean() {
    }

    /**
     * Leaves the voice URLs as "", and leaves the merge path and logo path null and the create
     * time 0.
     */
    public CommodityInfoBean(long id,
                             int type,
                             int styleType,
                             String name,
                             String showUrlPath,
                             String bgUrlPath,
                             int money,
                             String orderId) {
        mId = id;
        mType = type;
        mName = name;
        mStyleType = styleType;
        mShowUrlPath = showUrlPath;
        mBgUrlPath = bgUrlPath;
        mMoney = money;
        mOrderId = orderId;
    }


    public CommodityInfoBean(long id,
                             int type,
                             int styleType,
                             String name,
                             String showUrlPath,
                             String bgUrlPath,
                             int money,
                             String orderId,
                             Bitmap QrCodeLogo) {
        mId = id;
        mType = type;
        mStyleType = styleType;
        mName = name;
        mShowUrlPath = showUrlPath;
        mBgUrlPath = bgUrlPath;
        mMoney = money;
        mOrderId = orderId;
        mQrCodeLogo = QrCodeLogo;
    }


    /**
     * The only constructors that set the two voice URLs are this one and the next.
     */
    public CommodityInfoBean(long id,
                             int type,
                             int styleType,
                             String name,
                             String wxPlayUrl,
                             String zfbPlayUrl,
                             String showUrlPath,
                             String bgUrlPath,
                             int money,
                             String orderId) {
        mId = id;
        mType = type;
        mStyleType = styleType;
        mName = name;
        mWxPlayUrl = wxPlayUrl;
        mZfbPlayUrl = zfbPlayUrl;
        mShowUrlPath = showUrlPath;
        mBgUrlPath = bgUrlPath;
        mMoney = money;
        mOrderId = orderId;
    }


    public CommodityInfoBean(long id,
                             int type,
                             int styleType,
                             String name,
                             String wxPlayUrl,
                             String zfbPlayUrl,
                             String showUrlPath,
                             String bgUrlPath,
                             int money,
                             String orderId,
                             Bitmap QrCodeLogo) {
        mId = id;
        mType = type;
        mStyleType = styleType;
        mName = name;
        mWxPlayUrl = wxPlayUrl;
        mZfbPlayUrl = zfbPlayUrl;
        mShowUrlPath = showUrlPath;
        mBgUrlPath = bgUrlPath;
        mMoney = money;
        mOrderId = orderId;
        mQrCodeLogo = QrCodeLogo;
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them: long, two ints, six strings,
     * int, string, the logo, string, long. Adding, removing or reordering a field on one side only
     * shifts every later read.
     */
    protected CommodityInfoBean(Parcel in) {
        mId = in.readLong();
        mType = in.readInt();
        mStyleType = in.readInt();
        mName = in.readString();
        mWxPlayUrl = in.readString();
        mZfbPlayUrl = in.readString();
        mShowUrlPath = in.readString();
        mBgUrlPath = in.readString();
        mMergeUrlPath = in.readString();
        mMoney = in.readInt();
        mOrderId = in.readString();
        // If the logo cannot be read it is left null and the remaining fields are still read.
        try {
            mQrCodeLogo = in.readParcelable(Bitmap.class.getClassLoader());
        } catch (Exception e) {
            e.printStackTrace();
            mQrCodeLogo = null;
        }
        mQrCodeLogoUrlPath = in.readString();
        mCreateTime = in.readLong();
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel and to make
     * typed arrays.
     */
    public static final Creator<CommodityInfoBean> CREATOR = new Creator<CommodityInfoBean>() {
        @Override
        public CommodityInfoBean createFromParcel(Parcel in) {
            return new CommodityInfoBean(in);
        }

        @Override
        public CommodityInfoBean[] newArray(int size) {
            return new CommodityInfoBean[size];
        }
    };

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getBgUrlPath() {
        return mBgUrlPath;
    }

    public void setBgUrlPath(String bgUrlPath) {
        mBgUrlPath = bgUrlPath;
    }

    public int getMoney() {
        return mMoney;
    }

    public void setMoney(int money) {
        mMoney = money;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public void setOrderId(String orderId) {
        mOrderId = orderId;
    }


    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }


    public int getStyleType() {
        return mStyleType;
    }


    public void setStyleType(int styleType) {
        mStyleType = styleType;
    }

    public String getMergeUrlPath() {
        return mMergeUrlPath;
    }

    public void setMergeUrlPath(String mergeUrlPath) {
        mMergeUrlPath = mergeUrlPath;
    }

    public Bitmap getQrCodeLogo() {
        return mQrCodeLogo;
    }


    public void setQrCodeLogo(Bitmap qrCodeLogo) {
        mQrCodeLogo = qrCodeLogo;
    }


    public String getWxPlayUrl() {
        return mWxPlayUrl;
    }

    public void setWxPlayUrl(String wxPlayUrl) {
        mWxPlayUrl = wxPlayUrl;
    }

    public String getZfbPlayUrl() {
        return mZfbPlayUrl;
    }

    public void setZfbPlayUrl(String zfbPlayUrl) {
        mZfbPlayUrl = zfbPlayUrl;
    }

    public String getShowUrlPath() {
        return mShowUrlPath;
    }

    public void setShowUrlPath(String showUrlPath) {
        mShowUrlPath = showUrlPath;
    }

    public String getQrCodeLogoUrlPath() {
        return mQrCodeLogoUrlPath;
    }

    public void setQrCodeLogoUrlPath(String qrCodeLogoUrlPath) {
        mQrCodeLogoUrlPath = qrCodeLogoUrlPath;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(long createTime) {
        mCreateTime = createTime;
    }

    @Override
    public String toString() {
        return "CommodityInfoBean{" +
                "mId=" + mId +
                ", mType=" + mType +
                ", mStyleType=" + mStyleType +
                ", mName='" + mName + '\'' +
                ", mWxPlayUrl='" + mWxPlayUrl + '\'' +
                ", mZfbPlayUrl='" + mZfbPlayUrl + '\'' +
                ", mShowUrlPath='" + mShowUrlPath + '\'' +
                ", mBgUrlPath='" + mBgUrlPath + '\'' +
                ", mMergeUrlPath='" + mMergeUrlPath + '\'' +
                ", mMoney=" + mMoney +
                ", mOrderId='" + mOrderId + '\'' +
                ", mQrCodeLogo=" + mQrCodeLogo +
                ", mQrCodeLogoUrlPath='" + mQrCodeLogoUrlPath + '\'' +
                ", mCreateTime=" + mCreateTime +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeInt(mType);
        dest.writeInt(mStyleType);
        dest.writeString(mName);
        dest.writeString(mWxPlayUrl);
        dest.writeString(mZfbPlayUrl);
        dest.writeString(mShowUrlPath);
        dest.writeString(mBgUrlPath);
        dest.writeString(mMergeUrlPath);
        dest.writeInt(mMoney);
        dest.writeString(mOrderId);
        // A null logo is written as a null marker and comes back as null. A non-null Bitmap is
        // carried inside the parcel, adding to its size.
        dest.writeParcelable(mQrCodeLogo, flags);
        dest.writeString(mQrCodeLogoUrlPath);
        dest.writeLong(mCreateTime);
    }


    @Override
    public CommodityInfoBean clone() {
        CommodityInfoBean commodityInfoBean = new CommodityInfoBean();
        commodityInfoBean.setId(mId);
        commodityInfoBean.setType(mType);
        commodityInfoBean.setStyleType(mStyleType);
        commodityInfoBean.setName(mName);
        commodityInfoBean.setWxPlayUrl(mWxPlayUrl);
        commodityInfoBean.setZfbPlayUrl(mZfbPlayUrl);
        commodityInfoBean.setShowUrlPath(mShowUrlPath);
        commodityInfoBean.setBgUrlPath(mBgUrlPath);
        commodityInfoBean.setMergeUrlPath(mMergeUrlPath);
        commodityInfoBean.setMoney(mMoney);
        commodityInfoBean.setOrderId(mOrderId);
        commodityInfoBean.setQrCodeLogo(mQrCodeLogo);
        commodityInfoBean.setQrCodeLogoUrlPath(mQrCodeLogoUrlPath);
        commodityInfoBean.setCreateTime(mCreateTime);
        return commodityInfoBean;
    }
}
