/*
 * Supplies wheel item text either from a list of strings or from an inclusive integer range, and
 * places it in the view with id tempValue inside the item_wheel_text layout. A non-null list takes
 * precedence over the range for both the item count and the item text. The base class enlarges and
 * recolors the item at the current index only when it builds a view, so setSelectedText is what
 * restyles views that were already built. initData swaps the list and the current index, which
 * later builds then use.
 */
package com.solretro.collectmoneyapplication.view.wheel.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solretro.collectmoneyapplication.R;

import java.util.ArrayList;

public class WheelTextAdapter extends AbstractWheelTextAdapter {

    private int maxTextSize = R.dimen.skin_max_size;
    private int minTextSize = R.dimen.skin_min_size;

    private int minValue = 0;
    private int maxValue = 0;
    ArrayList<String> list;

    private int currentColor;//当前颜色
    private int color;

    public WheelTextAdapter(Context context,int mcurrentIndex ,int mcurrentColor,int mcolor) {
        super(context, R.layout.item_wheel_text, NO_RESOURCE,mcurrentIndex,mcurrentColor,mcolor);
        currentColor=mcurrentColor;
        color=mcolor;
        // The base constructor was given NO_RESOURCE, which would make it use the item's root view
        // as the text view; setting tempValue here makes it look up that child instead.
        setItemTextResource(R.id.tempValue);
        // Stores the dimension resource ids in the base maxsize and minsize fields, which are
        // resolved through getDimension only when items are styled.
        setTextSize(maxTextSize,minTextSize);
    }

    public WheelTextAdapter(Context context, ArrayList<String> list, int mcurrentIndex ,int mcurrentColor,int mcolor) {
       this(context,mcurrentIndex,mcurrentColor,mcolor);
       // Assigned after the delegating constructor runs; from then on the list overrides the
       // min/max range.
       this.list=list;
    }

    public WheelTextAdapter(Context context, int mcurrentIndex, int mcurrentColor,int mcolor,int minVal, int maxVal) {
        this(context,mcurrentIndex,mcurrentColor,mcolor);
        // With minVal 1 and maxVal 12 the wheel has 12 items, with index 0 showing "1" and index
        // 11 showing "12".
        minValue = minVal;
        maxValue = maxVal;
    }


    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        return super.getItem(index, cachedView, parent);
    }

    public void initData(ArrayList<String> mList,int mcurrentIndex) {
        list = mList;
        setCurrentIndex(mcurrentIndex);
    }



    @Override
    public int getItemsCount() {
        if(list!=null){
            return list.size();
        }
        // The range is inclusive; with no list and both bounds left at 0 this gives one item,
        // showing "0".
        return maxValue - minValue + 1;
    }

    @Override
    public CharSequence getItemText(int index) {
        if(list!=null){
            String title="";
            // No bounds check on this path, so the index must be below list.size().
            return title+list.get(index);
        }
        if (index >= 0 && index < getItemsCount()) {
            int value = minValue + index;
            return Integer.toString(value);
        }
        // The base getItem turns a null text into an empty string.
        return null;
    }

    /**
     * Compares against every text view the base getItem has recorded; each view whose text equals
     * selectedText gets the large size and current color, and each other view gets the small size
     * and normal color, so repeated texts all become highlighted.
     */
    public void setSelectedText(String selectedText){
        ArrayList<View> list = getTestViews();
        int size=list.size();
        for (int i=0;i<size;i++){
            TextView textView = (TextView)list.get(i);
            if(selectedText.equals(textView.getText().toString())){
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,px2sp(context,context.getResources().getDimension(maxsize)));
                //设置字体颜色
                textView.setTextColor(context.getResources().getColor(currentColor));

            }else{
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,px2sp(context,context.getResources().getDimension(minsize)));
                //设置字体颜色
                textView.setTextColor(context.getResources().getColor(color));

            }
        }
    }

    /**
     * These parameters are dimension resource ids for the two text sizes; they do not touch the
     * range fields that share their names.
     */
    public void setTextSize(int maxValue, int minValue) {
        maxsize=maxValue;
        minsize=minValue;
    }
}
