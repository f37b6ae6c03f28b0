/*
 * Provides an image toggle whose on/off state is stored as the view's selected flag, so the
 * selector drawable set in init shows the current state. The styled checked attribute sets the
 * starting state, each click flips it, and an optional listener then receives the new value.
 */
package com.quavotec.cooperTest.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.quavotec.cooperTestLite.R;

public class WidgetOnOff extends ImageView 
        implements 
            View.OnClickListener {
    
    public WidgetOnOff(Context context) {
        this(context, null);
    }
    public WidgetOnOff(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public WidgetOnOff(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    protected void init(Context context, AttributeSet attrs) {
        setAdjustViewBounds(true);
        setImageResource(R.drawable.selector_widget_on_off);
        // The view is its own click listener, so calling setOnClickListener elsewhere replaces
        // this one and clicks stop toggling.
        setOnClickListener(this);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Widget_OnOff);
        // Defaults to false, so the widget starts off unless the layout sets checked.
        setSelected(a.getBoolean(R.styleable.Widget_OnOff_checked, false));
        a.recycle();
    }
    
    @Override
    public void onClick(View v) {
        // The state is flipped before the listener runs, so the listener sees the new value.
        setChecked(!isChecked());
        if (getOnCheckedChangeListener() != null) {
            getOnCheckedChangeListener().onCheckedChanged(this, isChecked());
        }
    }
    
    public boolean isChecked() {
        return isSelected();
    }
    
    public void setChecked(boolean checked) {
        // Setting the state in code does not notify the listener; only clicks do.
        setSelected(checked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener l) {
        mOnCheckedChangeListener = l;
    }
    
    protected OnCheckedChangeListener getOnCheckedChangeListener() {
        return mOnCheckedChangeListener;
    }
    
    public static interface OnCheckedChangeListener {
        public void onCheckedChanged(WidgetOnOff v, boolean checked);
    }
    
    private OnCheckedChangeListener mOnCheckedChangeListener;
}
