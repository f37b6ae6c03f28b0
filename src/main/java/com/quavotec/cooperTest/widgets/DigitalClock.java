package com.quavotec.cooperTest.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.quavotec.cooperTestLite.R;

/**
 * A clock view that renders hours, minutes and seconds using drawable resources
 * for the digits and the colon.
 */
public class DigitalClock extends View {
    private static final String CLASSNAME = DigitalClock.class.getName();
    private static final int ID_DRAWABLE_COLON = -1;
    
    public static interface EventListener {
        public void onCompletion(DigitalClock src);
    }
    
    public enum Mode {
        COUNT_UP,
        COUNT_DOWN
    }

    private EventListener mEventListener;
    private final SparseArray<BitmapDrawable> mDrawableNumbers = new SparseArray<BitmapDrawable>();
    private final Paint mPaint = new Paint();
    private final int mColonHeight;
    private final int mColonWidth;
    private final int mNumberHeight;
    private final int mNumberWidth;
    private final int mMaxDrawableHeight;
    private long mBaseTime = SystemClock.elapsedRealtime();
    private long mTotalTime = 0;
    private HandlerEx mHandler;
    private Mode mMode = Mode.COUNT_UP;  
    
    /**
     * Simple Handler class to manage the update of the clock, with explicit
     * start and stop methods.
     */
    private class HandlerEx extends Handler {
        private static final int MSG_START_CLOCK = 0x0;
        private static final int MSG_UPDATE_CLOCK = 0x1;
        private static final int CLOCK_UPDATE_INTERVAL = 200;
        private boolean mActive = false;
        
        @Override
        public void handleMessage(final Message msg) {
            switch(msg.what) {
            case MSG_START_CLOCK:
                if (mActive) {
                    sendEmptyMessage(MSG_UPDATE_CLOCK);
                }
                break;
            case MSG_UPDATE_CLOCK:
                if (mActive) {
                    if (isShown()) {
                        /* Check to see if we need to invoke requestLayout on update for mode changes */
                        switch (getMode()) {
                        case COUNT_UP:
                            if (measureMinWidth() > getWidth() || measureMinHeight() > getHeight()) {
                                requestLayout();
                            }
                            break;
                        case COUNT_DOWN:
                            if (measureMinWidth() + mNumberWidth <= getWidth() || measureMinHeight() > getHeight()) {
                                requestLayout();
                            }
                            break;
                        }
                        invalidate();
                    }
                    
                    if (getMode() == Mode.COUNT_DOWN) {
                        if (getBase() - SystemClock.elapsedRealtime() <= 0) {
                            DigitalClock.this.stop();
                            if (getEventListener() != null) {
                                getEventListener().onCompletion(DigitalClock.this);
                            }
                        }
                    }

                    if (!isInEditMode()) {
                        sendEmptyMessageDelayed(MSG_UPDATE_CLOCK, CLOCK_UPDATE_INTERVAL);
                    }
                }
                break;
            default:
                break;
            }
        }
        
        public void start() {
            if (!mActive) {
                mActive = true;
                /* Ensure we don't post multiple runnables */
                if (!hasMessages(MSG_START_CLOCK) && !hasMessages(MSG_UPDATE_CLOCK)) {
                    sendEmptyMessage(MSG_START_CLOCK);
                }
            }
        }
        
        public void stop() {
            if (mActive) {
                mActive = false;
                removeMessages(MSG_START_CLOCK);
                removeMessages(MSG_UPDATE_CLOCK);
            }
        }
    }
    
    public DigitalClock(final Context context) {
        this(context, null);
    }

    public DigitalClock(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DigitalClock(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL);

        mDrawableNumbers.append(ID_DRAWABLE_COLON, new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.digital_clock_colon)));
        mDrawableNumbers.append(0, new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.number_0)));
        mDrawableNumbers.append(1, new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.number_1)));
        mDrawableNumbers.append(2, new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.number_2)));
        mDrawableNumbers.append(3, new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.number_3)));
        mDrawableNumbers.append(4, new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.number_4)));
        mDrawableNumbers.append(5, new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.number_5)));
        mDrawableNumbers.append(6, new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.number_6)));
        mDrawableNumbers.append(7, new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.number_7)));
        mDrawableNumbers.append(8, new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.number_8)));
        mDrawableNumbers.append(9, new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.number_9)));

        mColonHeight = mDrawableNumbers.get(ID_DRAWABLE_COLON).getIntrinsicHeight();
        mColonWidth = mDrawableNumbers.get(ID_DRAWABLE_COLON).getIntrinsicWidth();
        
        mNumberHeight = mDrawableNumbers.get(0).getIntrinsicHeight();
        mNumberWidth = mDrawableNumbers.get(0).getIntrinsicWidth();
        
        mMaxDrawableHeight = Math.max(mNumberHeight, mColonHeight);

        /* Load the styled attributes and set their properties */
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Widget_DigitalClock);
            setMode(Mode.values()[a.getInt(R.styleable.Widget_DigitalClock_mode, Mode.COUNT_UP.ordinal())]);
            a.recycle();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }

    @Override
    protected void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);
        switch (visibility) {
        case VISIBLE:
            if (isRunning()) {
                mHandler.start();
            }
            break;
            
        case INVISIBLE:
        case GONE:
        default:
            if (isRunning()) {
                mHandler.stop();
            }
            break;
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        int iPosX = 0;
        int iPosY = 0;
        final long [] dateTimeComponents;

        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        
        iPosX = getPaddingLeft();
        iPosY = getPaddingTop();
        dateTimeComponents = getCurrentHoursMinutesSeconds();

        /* Render the elapsed time */
        for (int i = 0 ; i < dateTimeComponents.length ; i++) {
            final long t = dateTimeComponents[i];
            final String s;
            final int len;
            
            /* Check if the time component is greater than zero,
             * a zero value for the most significant HOURS should not display
             * anything. 
             */
            if (i == 0 && t <= 0) {
                continue;
            }
            
            s = (i == 0 || (i == 1 && dateTimeComponents[0] <= 0)) ? Long.toString(t) : String.format("%02d", t);
            
            len = s.length();
            for (int j = 0 ; j < len ; j++ ) {
                drawDrawable(canvas, s.charAt(j)-'0', iPosX, iPosY);
                iPosX += mNumberWidth;
            }
            if (i < 2) {
                drawDrawable(canvas, ID_DRAWABLE_COLON, iPosX, iPosY);
                iPosX += mColonWidth;
            }
        }
    }
    
    @Override
    public void requestLayout() {
        super.requestLayout();
    }
    
    /**
     * Utility method to draw a packaged BitmapDrawable on the canvas.
     * @param canvas The Canvas to render the drawable on.
     * @param id The {@link BitmapDrawable} to render.
     * @param x The left position to render the drawable at.
     * @param y The top position to render the drawable at.
     */
    private void drawDrawable(final Canvas canvas, final int id, final int x, final int y) {
        final BitmapDrawable d = mDrawableNumbers.get(id);
        int iPosX = x;
        int iPosY = y + ((mMaxDrawableHeight - d.getIntrinsicHeight())/2);
        d.setBounds(iPosX, iPosY, iPosX + d.getIntrinsicWidth(), iPosY + d.getIntrinsicHeight());
        d.draw(canvas);
    }

    /**
     * <p>
     * Utility method to calculate the current elapsed time.
     * </p>
     * <p>
     * When the {@link DigitalClock} is running it can either be
     * counting up or counting down. If counting up we use the
     * {@link SystemClock#elapsedRealtime} - base. If counting down we use the
     * base - {@link SystemClock#elapsedRealtime}. A negative value results in
     * the time getting clamped to 0.
     * </p>
     * 
     * @return An array of 3 longs containing [HOURS, MINUTES, SECONDS].
     */
    private long[] getCurrentHoursMinutesSeconds() {
        long ms = isRunning() ? (getMode() == Mode.COUNT_UP ?
                Math.max(0, SystemClock.elapsedRealtime() - getBase()) :
                    Math.max(0, getBase() - SystemClock.elapsedRealtime())) : mTotalTime;
        long h, m, s;
        h = ms / (60 * 60 * 1000);
        m = ms / (60 * 1000) - 60 * h;
        s = ms / 1000 - 60 * 60 * h - 60 * m;
        return new long [] { h, m, s };
    }

    private int measureWidth(final int wms) {
        final int wm = MeasureSpec.getMode(wms);
        final int ws = MeasureSpec.getSize(wms);
        int w = -1;

        if (wm == MeasureSpec.EXACTLY) {
            w = ws;
        } else {
            w = measureMinWidth();

            /*
             * Check, the requested size is smaller, than the size we
             * calculated
             */
            if (wm == MeasureSpec.AT_MOST) {
                w = Math.min(w, ws);
            }
        }
        return w;
    }

    private int measureMinWidth() {
        int w = 0;
        final long [] dateTimeComponents = getCurrentHoursMinutesSeconds();

        /* Calculate the width based on the possible values for the current time.
         * 
         * The time is broken up into 3 components: HOURS, MINUTES, SECONDS. HOURS take as many digits as
         * their value plus a colon. MINUTES take a single digit when there are no HOURS and the value is
         * below 10, otherwise 2 digits.
         */
        if (dateTimeComponents[0] > 0) {
            w += mColonWidth;
            w += Long.toString(dateTimeComponents[0]).length() * mNumberWidth;
        }

        if (dateTimeComponents[0] > 0 || dateTimeComponents[1] > 9) {
            w += mNumberWidth * 2;
        } else {
            w += mNumberWidth;
        }

        /* Add the width of the seconds and the colon before them */
        w += (mNumberWidth * 2 + mColonWidth);

        w += getPaddingLeft() + getPaddingRight();
        return w;
    }

    private int measureHeight(final int hms) {
        final int hm = MeasureSpec.getMode(hms);
        final int hs = MeasureSpec.getSize(hms);
        int h = -1;

        if (hm == MeasureSpec.EXACTLY) {
            h = hs;
        } else {
            h = measureMinHeight();

            /*
             * Check, the requested size is smaller, than the size we
             * calculated
             */
            if (hm == MeasureSpec.AT_MOST) {
                h = Math.min(h, hs);
            }
        }
        return h;
    }
    
    private int measureMinHeight() {
        return mMaxDrawableHeight + getPaddingTop() + getPaddingBottom();
    }

    /**
     * Sets the elapsed time as the base. This is the same as calling the
     * {@link DigitalClock#setBase(long, boolean)} with the start parameter
     * defaulted to false.
     * 
     * @param base The elapsed time from which to set the clocks base/starting time.
     */
    public void setBase(final long base) {
        setBase(base, false);
    }

    /**
     * Sets and starts the elapsed time as the base.
     * 
     * @param base The elapsed time from which to set the clocks base/starting time.
     * @param start If true, we will start the clock.
     */
    public void setBase(final long base, final boolean start) {
        if (mBaseTime != base) {
            mBaseTime = base;
            if (!isRunning()) {
                /* If the clock is not running then reset the total time. */
                switch (getMode()) {
                case COUNT_UP:
                    mTotalTime = 0;
                    break;
                case COUNT_DOWN:
                    mTotalTime = Math.max(0, mBaseTime - SystemClock.elapsedRealtime());
                    break;
                default:
                    break;
                }
            }
            if (start) {
                start();
            } else {
                requestLayout();
                invalidate();
            }
        }
    }

    /**
     * @return The current base (elapsed time) of the Clock.
     */
    public long getBase() {
        return mBaseTime;
    }

    /**
     * Starts the Clock.
     */
    public void start() {
        if (!isRunning()) {
            mHandler = new HandlerEx();
            mHandler.start();
        }
    }

    /**
     * 
     * @return True if the Clock is running.
     */
    public boolean isRunning() {
        return mHandler != null;
    }

    /**
     * Stops the Clock.
     */
    public void stop() {
        if (isRunning()) {
            mHandler.stop();
            mHandler = null;
            /* Set the total time on stop */
            switch (getMode()) {
            case COUNT_UP:
                mTotalTime = SystemClock.elapsedRealtime() - getBase();
                break;
            case COUNT_DOWN:
                mTotalTime = Math.max(0, getBase() - SystemClock.elapsedRealtime());
                break;
            default:
                break;
            }
        }
    }

    /**
     * 
     * @return The current mode of the Clock.
     */
    public Mode getMode() {
        return mMode;
    }
    
    /**
     * Sets the mode of the Clock.
     * @param mode The mode to set
     */
    public void setMode(final Mode mode) {
        if (mode != null && mode != mMode) {
            if (isRunning()){
                /* If the mode changes and the clock is running we must stop the clock, in the old mode. */
                stop();
            }
            mMode = mode;
            requestLayout();
            invalidate();
        }
    }

    protected EventListener getEventListener() {
        return mEventListener;
    }
    
    public void setEventListener(final EventListener eventListener) {
        mEventListener = eventListener;
    }
}
