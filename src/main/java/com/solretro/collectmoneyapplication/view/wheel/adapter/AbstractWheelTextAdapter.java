package com.solretro.collectmoneyapplication.view.wheel.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solretro.collectmoneyapplication.R;

import java.util.ArrayList;

/**
 * Text adapter for a wheel. Subclasses supply getItemText; this class builds or reuses the item
 * views. The item at currentIndex gets the maxsize dimension and currentColor, and every other
 * item gets minsize and color.
 */
public abstract class AbstractWheelTextAdapter extends AbstractWheelAdapter {

    /**
     * Passing TEXT_VIEW_ITEM_RESOURCE makes getView build a bare TextView. NO_RESOURCE makes it
     * return null; as a text resource, NO_RESOURCE means the item view itself is the TextView.
     */
    public static final int TEXT_VIEW_ITEM_RESOURCE = -1;
    protected static final int NO_RESOURCE = 0;

    public static final int DEFAULT_TEXT_COLOR = 0xFF101010;
    public static final int LABEL_COLOR = 0xFF700070;
    public static final int DEFAULT_TEXT_SIZE = 20;

    // Current context
    protected Context context;

    // Layout inflater
    protected LayoutInflater inflater;

    // Items resources
    protected int itemResourceId;
    protected int itemTextResourceId;
    protected int emptyItemResourceId;

    // Text settings
    private int textColor = DEFAULT_TEXT_COLOR;
    private int textSize = DEFAULT_TEXT_SIZE;

    private int currentIndex=0;

    /**
     * maxsize and minsize hold dimension resource IDs, not sizes. They are resolved through
     * getDimension and px2sp when an item is bound.
     */
    protected int maxsize=R.dimen.skin_max_size;

    protected int minsize=R.dimen.skin_min_size;
    /**
     * Both are color resource IDs, resolved with getColor at bind time.
     */
    private int currentColor=R.color.blackTextColor;
    private int color=R.color.lightGrayTextColor;


    /**
     * Every text view handed out by getItem is kept here once, so setSelectedText can restyle them
     * later. Entries are only ever added.
     */
    private ArrayList<View> arrayList = new ArrayList<>();

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    /**
     * Constructor
     * @param context the current context
     * @param itemResource the resource ID for a layout file containing a TextView to use when
     *                 instantiating items views. Or -1 if no resource to use exist
     * @param itemTextResource the resource ID for a text view in the item layout
     */
    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource,int mcurrentIndex,int mcurrentColor,int mcolor) {
        this.context = context;
        itemResourceId = itemResource;
        itemTextResourceId = itemTextResource;
        currentIndex=mcurrentIndex;
        currentColor=mcurrentColor;
        color=mcolor;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Constructor
     * @param context the current context
     * @param itemResource the resource ID for a layout file containing a TextView to use when
     *                 instantiating items views. Or -1 if no resource to use exist
     * @param itemTextResource the resource ID for a text view in the item layout
     */
    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource, int mcurrentIndex,int maxSize,int minSize, int mcurrentColor,int mcolor) {
        this.context = context;
        itemResourceId = itemResource;
        itemTextResourceId = itemTextResource;
        currentIndex=mcurrentIndex;
        maxsize=maxSize;
        minsize=minSize;
        currentColor=mcurrentColor;
        color=mcolor;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayList<View> getTestViews(){
        return arrayList;
    }

    /**
     * Gets text color
     * @return the text color
     */
    public int getTextColor() {
        return textColor;
    }

    /**
     * Sets text color
     * @param textColor the text color to set
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * Gets text size
     * @return the text size
     */
    public int getTextSize() {
        return textSize;
    }

    /**
     * Sets text size
     * @param textSize the text size to set
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * Gets resource Id for items views
     * @return the item resource Id
     */
    public int getItemResource() {
        return itemResourceId;
    }

    /**
     * Sets resource Id for items views
     * @param itemResourceId the resource Id to set
     */
    public void setItemResource(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    /**
     * Gets resource Id for text view in item layout
     * @return the item text resource Id
     */
    public int getItemTextResource() {
        return itemTextResourceId;
    }

    /**
     * Sets resource Id for text view in item layout
     * @param itemTextResourceId the item text resource Id to set
     */
    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    /**
     * Gets resource Id for empty items views
     * @return the empty item resource Id
     */
    public int getEmptyItemResource() {
        return emptyItemResourceId;
    }

    /**
     * Sets resource Id for empty items views
     * @param emptyItemResourceId the empty item resource Id to set
     */
    public void setEmptyItemResource(int emptyItemResourceId) {
        this.emptyItemResourceId = emptyItemResourceId;
    }

    /**
     * Returns text for specified item
     * @param index the item index
     * @return the text of specified items
     */
    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        // An index outside 0..getItemsCount()-1 yields null rather than an exception.
        if (index >= 0 && index < getItemsCount()) {
            if (convertView == null) {
                convertView = getView(itemResourceId, parent);
            }
            TextView textView = getTextView(convertView, itemTextResourceId);
            // The contains check keeps a reused convertView from being stored twice.
            if(!arrayList.contains(textView)){
                arrayList.add(textView);
            }
            if (textView != null) {
                CharSequence text = getItemText(index);
                if (text == null) {
                    text = "";
                }
                textView.setText(text);

                // Highlighting is decided only at bind time. Changing currentIndex later does not
                // restyle views already shown.
                if(index==currentIndex){
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,px2sp(context,context.getResources().getDimension(maxsize)));
                    //设置字体颜色
                    textView.setTextColor(context.getResources().getColor(currentColor));
                }else{
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,px2sp(context,context.getResources().getDimension(minsize)));
                    //设置字体颜色
                    textView.setTextColor(context.getResources().getColor(color));


                }



                // configureTextView runs after the selection styling and sets its own size and
                // color. For built-in TextView items, the highlight above is therefore overridden.
                if (itemResourceId == TEXT_VIEW_ITEM_RESOURCE) {
                    configureTextView(textView);
                }

            }
            return convertView;
        }
        return null;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getView(emptyItemResourceId, parent);
        }
        // getView returns null for NO_RESOURCE, so configuring is guarded by the type check.
        if (emptyItemResourceId == TEXT_VIEW_ITEM_RESOURCE && convertView instanceof TextView) {
            configureTextView((TextView)convertView);
        }

        return convertView;
    }

    /**
     * Configures text view. Is called for the TEXT_VIEW_ITEM_RESOURCE views.
     * @param view the text view to be configured
     */
    protected void configureTextView(TextView view) {
        view.setTextColor(textColor);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setLines(1);
        view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
    }

    /**
     * Loads a text view from view
     * @param view the text view or layout containing it
     * @param textResource the text resource Id in layout
     * @return the loaded text view
     */
    private TextView getTextView(View view, int textResource) {
        TextView text = null;
        try {
            // With NO_RESOURCE, a view that is not itself a TextView gives null. A view found by
            // ID that is not a TextView raises IllegalStateException instead.
            if (textResource == NO_RESOURCE && view instanceof TextView) {
                text = (TextView) view;
            } else if (textResource != NO_RESOURCE) {
                text = (TextView) view.findViewById(textResource);
            }
        } catch (ClassCastException e) {
            Log.e("AbstractWheelAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "AbstractWheelAdapter requires the resource ID to be a TextView", e);
        }

        return text;
    }

    /**
     * Loads view from resources
     * @param resource the resource Id
     * @return the loaded view or null if resource is not set
     */
    private View getView(int resource, ViewGroup parent) {
        switch (resource) {
            case NO_RESOURCE:
                return null;
            case TEXT_VIEW_ITEM_RESOURCE:
                return new TextView(context);
            default:
                return inflater.inflate(resource, parent, false);
        }
    }


    /**
     * Divides pixels by scaledDensity and rounds to the nearest whole sp. For example, 48px at
     * scaledDensity 2.0 gives 24.
     */
    float px2sp(Context context, float pxValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);

    }
}
