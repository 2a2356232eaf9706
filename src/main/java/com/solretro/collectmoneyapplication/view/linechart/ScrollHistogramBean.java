/*
 * Holds one bar of the scrollable histogram. The value in mData sets the bar height relative to
 * the view's range, and the colour is used for the bar unless the bar is selected. The title is
 * drawn centred under the bar. The view writes the x coordinate on each draw and reads it back to
 * find which bar was tapped.
 */
package com.solretro.collectmoneyapplication.view.linechart;

/**
 * 柱状图Bean
 */
public class ScrollHistogramBean {
    private String mShowData="";//底部数据
    /**
     * Written by the view only when the bar is drawn. It stays 0 until then and keeps its last
     * value if the bar stops drawing.
     */
    private float mCoordinateX;//x坐标点
    private float mCoordinateY;//y坐标点
    private String mTitle="";//显示文字
    /**
     * Bar value. Values of zero or below are not drawn.
     */
    private long mData=0;//幅度
    private int mShowDataColor;//矩形颜色

    /**
     * The title defaults to an empty string, which measures as zero width under the bar.
     */
    public ScrollHistogramBean(String showData,long data,int showDataColor){
        mShowData=showData;
        mData=data;
        mShowDataColor=showDataColor;
    }
    public ScrollHistogramBean(String showData,long data,int showDataColor,String title){
        mShowData=showData;
        mData=data;
        mShowDataColor=showDataColor;
        mTitle=title;
    }

    public float getCoordinateX() {
        return mCoordinateX;
    }

    public void setCoordinateX(float coordinateX) {
        mCoordinateX = coordinateX;
    }

    public float getCoordinateY() {
        return mCoordinateY;
    }

    public void setCoordinateY(float coordinateY) {
        mCoordinateY = coordinateY;
    }

    public String getShowData() {
        return mShowData;
    }

    public void setShowData(String showData) {
        mShowData = showData;
    }

    public long getData() {
        return mData;
    }

    public void setData(long data) {
        mData = data;
    }

    public int getShowDataColor() {
        return mShowDataColor;
    }

    public void setShowDataColor(int showDataColor) {
        mShowDataColor = showDataColor;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public String toString() {
        return "ScrollHistogramBean{" +
                "mShowData='" + mShowData + '\'' +
                ", mData=" + mData +
                ", mShowDataColor=" + mShowDataColor +
                ", mTitle='" + mTitle + '\'' +
                '}';
    }
}
