package com.solretro.collectmoneyapplication.view.wheel;

/**
 * Wheel scrolled listener interface.
 *  The onScrollingStarted() method is called when the wheel starts moving
 *  The onScrollingFinished() method is called when the wheel completely stopped
 */
public interface OnWheelScrollListener {
    /**
     * Callback method called wheel starts moving.
     * @param view wheel view that is scrolling
     */
    default void onScrollingStarted(WheelView view){}

    /**
     * Callback method called after wheel completely stopped.
     * @param view wheel view that is scrolling
     */
    default void onScrollingFinished(WheelView view){}

}
