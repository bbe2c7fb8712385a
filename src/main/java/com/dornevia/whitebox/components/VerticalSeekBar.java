/*
 * Draws a vertical pill-shaped meter over SeekBar's value, range and paints: a rounded background
 * track with a fill rising from the bottom in proportion to value. Touch works as a rate control
 * rather than a position: ACTION_DOWN records where the finger landed, moves update an offset, and
 * a 500 ms CountDownTimer applies that offset to the value through updateByTouch again and again
 * while the finger stays down. setValue animates between old and new values with one reused
 * ValueAnimator whose frames go straight to SeekBar's setValue. Paints are rebuilt on each
 * invalidate, so colour fields take effect at the next draw.
 */
package com.dornevia.whitebox.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.dornevia.whitebox.R;

public class VerticalSeekBar extends SeekBar {

    /**
     * Track positions for alignment; parseAttributes always assigns defaultAlignment, so RIGHT is
     * the one in use.
     */
    public static final int LEFT = 0;
    public static final int CENTER = 1;
    public static final int RIGHT = 2;
 
    static final Interpolator DEFAULT_INTERPOLATER = new AccelerateDecelerateInterpolator();
    
    protected final int defaultAlignment = RIGHT;
    protected int alignment;
    protected Paint meterBackgroundCapPaint;
    protected Paint meterCapPaint;

    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttributes(context.getTheme().obtainStyledAttributes(attrs, R.styleable.SeekBar, defStyle, 0));
        // Keeps onDraw from outlining meterRectangle.
        meterRectangleVisible = false;
        // while the finger is down, keep moving the value periodically
        touchTrackTimer = new CountDownTimer(500, 500) {
			
			@Override
			public void onTick(long millisUntilFinished) {
			}
			
			@Override
			public void onFinish() {
				// Each 500 ms period applies the current drag offset once and restarts while
				// tracking, so holding the finger still after a drag keeps stepping the value at
				// the same rate.
				updateByTouch();
				if(isTracking) {
					touchTrackTimer.start();
				}
			}
		};
    }

    /**
     * Recycles the TypedArray without reading it, so alignment is always RIGHT.
     */
    private void parseAttributes(TypedArray attributes) {
        alignment = defaultAlignment;
        // fixme: take the value from the attributes.
        attributes.recycle();
    }

    /**
     * mTouchDeltaY is positive when the finger is above where it went down, since screen Y grows
     * downward.
     */
    protected float mTouchDownY;
    protected float mTouchDeltaY;
    protected boolean isTracking = false;
    /**
     * One step moves by half the dragged fraction of the height times the range: with height 400,
     * a 100 px upward drag and range 0 to 40, each tick adds 0.125 × 40 = 5.
     */
    protected void updateByTouch() {
    	float value = (mTouchDeltaY/(float)getHeight());
    	setValue(getValue() + ((value/2f) * (max - min)));
    }

    /**
     * Cancels any running animation and restarts from the current value, reusing the same animator
     * after the first call.
     */
    @Override
    public void setValue(float value) {
    	if(animator != null) {
    		animator.cancel();
    	}
    	if(animator == null) {
    		animator = ValueAnimator.ofFloat(this.value, value);
    		animator.setInterpolator(DEFAULT_INTERPOLATER);
    		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// Calls SeekBar's setValue, not this override, so animation frames neither
					// cancel nor restart the animator.
					VerticalSeekBar.super.setValue((Float)animation.getAnimatedValue());
				}
			});
    	} else {
    		animator.setFloatValues(this.value, value);
    	}
    	animator.start();
    	// Stores the target at once; animation frames then set intermediate values until the
    	// animation ends.
    	super.setValue(value);
    }
    
    ValueAnimator animator;
    CountDownTimer touchTrackTimer;

    /**
     * The two cap paints fill the round ends in the same colours as the track and fill rectangles.
     */
    @Override
    protected void initPainters() {
    	super.initPainters();
		this.meterBackgroundCapPaint = new Paint();
		meterBackgroundCapPaint.setColor(meterBackgroundColor);
		meterBackgroundCapPaint.setAntiAlias(true);
		meterBackgroundCapPaint.setStyle(Paint.Style.FILL);
		meterBackgroundCapPaint.setStrokeWidth(0);
		
		this.meterCapPaint = new Paint();
		meterCapPaint.setColor(meterColor);
		meterCapPaint.setAntiAlias(true);
		meterCapPaint.setStyle(Paint.Style.FILL);
		meterCapPaint.setStrokeWidth(0);
		
		meterBackgroundPaint.setColor(meterBackgroundColor);
		meterBackgroundPaint.setAntiAlias(true);
		meterBackgroundPaint.setStrokeWidth(0);
		meterBackgroundPaint.setStyle(Paint.Style.FILL);
		meterBackgroundPaint.setStrokeCap(Paint.Cap.BUTT);
		
		meterPaint.setColor(meterColor);
		meterPaint.setAntiAlias(true);
		meterPaint.setStrokeWidth(0);
		meterPaint.setStyle(Paint.Style.FILL);
		meterPaint.setStrokeCap(Paint.Cap.BUTT);
    }

    /**
     * Insets the meter rectangle by half the track width so the round caps fit: width 60, height
     * 300 and track width 20 give 10, 10, 50, 290.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        float width = View.MeasureSpec.getSize(widthMeasureSpec);
        float height = View.MeasureSpec.getSize(heightMeasureSpec);
        
        meterRectangle.set(meterBackgroundWidth / 2f, meterBackgroundWidth / 2f, width - meterBackgroundWidth / 2f, height - meterBackgroundWidth / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (meterRectangleVisible) {
        	canvas.drawRect(meterRectangle, meterRectanglePaint);
        }
        // draw the background
        float x;
    	// vertical drawing of bars
        switch (alignment) {
        case LEFT:
            x = meterRectangle.left;
            break;

        case RIGHT:
            x = meterRectangle.right;
            break;

        default:
        case CENTER:
            x = meterRectangle.centerX();
            break;
        }
        // Track rectangle centred on x plus a circle at each end makes the pill shape.
        canvas.drawRect(x-meterBackgroundWidth/2f, meterRectangle.top, x+meterBackgroundWidth/2f, meterRectangle.bottom, meterBackgroundPaint);
    	canvas.drawCircle(x, meterRectangle.top, meterBackgroundWidth/2f, meterBackgroundCapPaint);
    	canvas.drawCircle(x, meterRectangle.bottom, meterBackgroundWidth/2f, meterBackgroundCapPaint);

        // Fill height is value / max of the rectangle height: value 20, max 40 and height 280 give
        // 140, drawn up from the bottom with round caps at both ends.
        float v = value / max * meterRectangle.height();
        canvas.drawRect(x - meterWidth/2f, meterRectangle.bottom-v, x + meterWidth/2f, meterRectangle.bottom, meterPaint);
        canvas.drawCircle(x, meterRectangle.bottom-v, meterWidth/2f, meterCapPaint);
        canvas.drawCircle(x, meterRectangle.bottom, meterWidth/2f, meterCapPaint);
    }
    
    /**
     * Rebuilds paints before every redraw request so they use the current colour fields.
     */
    @Override
	public void invalidate() {
    	initPainters();
		super.invalidate();
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for enabled events keeps the whole gesture coming here; MOVE only updates
        // the offset, and the value changes on timer ticks.
        if(isEnabled()) {
	        switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
                mTouchDownY = event.getY();
                mTouchDeltaY = 0;
                isTracking = true;
                // Starts the first 500 ms period; updateByTouch runs once it ends.
                touchTrackTimer.start();
	            break;
	        case MotionEvent.ACTION_MOVE:
	        	mTouchDeltaY = (mTouchDownY - event.getY());
	            invalidate();
	            break;
	        case MotionEvent.ACTION_UP:
	        	// Stopping tracking and cancelling the timer ends stepping; UP and CANCEL do the
	        	// same.
	        	isTracking = false;
	        	touchTrackTimer.cancel();
	            invalidate();
	            break;
	        case MotionEvent.ACTION_CANCEL:
	        	isTracking = false;
	        	touchTrackTimer.cancel();
	            invalidate();
	            break;
	        }
        } else {
        	// Disabled bars leave the event unconsumed, so it passes on to the parent.
        	return false;
        }
        return true;
    }

}
