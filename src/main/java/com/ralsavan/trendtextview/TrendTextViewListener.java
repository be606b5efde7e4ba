package com.ralsavan.trendtextview;

/**
 * Callback for a TrendTextView. onFinished runs once the trend animation has ended.
 */
public interface TrendTextViewListener {

    /**
     * This method is triggered when the animation of the trend is finished
     */
    void onFinished();
}
