package com.quavotec.cooperTest.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavotec.cooperTestLite.R;

public class LoadingView extends RelativeLayout {
    private final ProgressBar mProgressBar;
    private final TextView mTextView;
    
    private static final int DIP_MARGIN = 5;
    
    /**
     * Constructor
     * 
     * @param context
     */
    public LoadingView(Context context) {
        this(context, null);
    }
    
    /**
     * Constructor 
     * 
     * @param context
     * @param attributeSet
     */
    public LoadingView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(linearLayout, params);
        
        LinearLayout.LayoutParams progressBarParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressBarParams.gravity = Gravity.CENTER_HORIZONTAL;
        mProgressBar = new ProgressBar(context);
        mProgressBar.setIndeterminate(true);
        linearLayout.addView(mProgressBar, progressBarParams);
        
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        int margin = (int)dipToPixels(context, DIP_MARGIN);
        textViewParams.setMargins(margin, margin, margin, margin);
        mTextView = new TextView(context);
        mTextView.setText(R.string.text_loading);
        mTextView.setTypeface(mTextView.getTypeface(), Typeface.ITALIC);
        linearLayout.addView(mTextView, textViewParams);        
    }
    
    /**
     * Shows the progress bar
     */
    public void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }
    
    /**
     * Hides the progress bar
     */
    public void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }
    
    /**
     * Sets the message to be displayed on the loading view
     * 
     * @param resId
     */
    public void setMessage(int resId) {
        mTextView.setText(resId);
    }
    
    /**
     * Sets the message to be displayed on the loading view
     * 
     * @param message
     */
    public void setMessage(String message) {
        mTextView.setText(message);
    }
    
    /**
     * Sets the message to be displayed on the loading view, and if the progress
     * bar should be display
     * 
     * @param resId
     * @param visible
     */
    public void setMessage(int resId, boolean visible) {
        setMessage(getContext().getString(resId), visible);
    }
    
    /**
     * Set the message to be displayed on the loading view, and if the progress
     * bar should be display
     * 
     * @param message
     * @param visible
     */
    public void setMessage(String message, boolean visible) {
        mTextView.setText(message);

        if (visible) {
            showProgressBar();
        } else {
            hideProgressBar();
        }
    }
    
    public void resetViews() {
        mTextView.setText(R.string.text_loading);
        showProgressBar();        
    }
    
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }    
}
