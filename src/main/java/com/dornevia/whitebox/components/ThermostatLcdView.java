/*
 * Draws a segmented LCD-style thermostat readout from stacked SVG layers: a base, three digit
 * positions, an action icon, a lock icon and "set"/"off" text images. The layout is inflated in
 * the constructor, and onFinishInflate then finds the layers, builds both blink runnables and
 * paints the first state, so the other methods rely on it having run. setValue redraws the digits
 * through updateView only when the number changes, while the icon setters change their own layer
 * directly. The set text and lock icon blink by runnables that repost themselves on Handlers, and
 * flags keep a second call from starting a second chain.
 */
package com.dornevia.whitebox.components;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dornevia.whitebox.R;

public class ThermostatLcdView extends RelativeLayout {
	protected SvgImageView base;
	protected SvgImageView digit1;
	protected SvgImageView digit2;
	protected SvgImageView digit3;
	protected SvgImageView empty;
	protected SvgImageView actionIcon;
	protected SvgImageView lock;
	protected SvgImageView setText, offText;
	
	
	protected Double value;
	
	private boolean lockEnabled;
	
	/**
	 * Inflates with attachToRoot true, so the layer views become children of this RelativeLayout;
	 * when built from XML the framework calls onFinishInflate afterwards.
	 */
	public ThermostatLcdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		LayoutInflater.from(context).inflate(R.layout.thermostat_lcd_view, this, true);
	}

	/**
	 * Uses only the parent's context; the new view is not added to parent, so the caller has to
	 * attach it.
	 */
	public static ThermostatLcdView inflate(ViewGroup parent) {
	    return new ThermostatLcdView(parent.getContext());
	}

	public ThermostatLcdView(Context context) {
		this(context, null);
		// Made in code, not from XML: nothing else runs onFinishInflate.
		onFinishInflate();
	}
	public ThermostatLcdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.base = (SvgImageView) this.findViewById(R.id.base);
        this.digit1 = (SvgImageView) this.findViewById(R.id.digit1);
        this.digit2 = (SvgImageView) this.findViewById(R.id.digit2);
        this.digit3 = (SvgImageView) this.findViewById(R.id.digit3);
        this.empty = (SvgImageView) this.findViewById(R.id.empty);
        this.actionIcon = (SvgImageView) this.findViewById(R.id.actionIcon);
        this.lock = (SvgImageView) this.findViewById(R.id.lock);
        this.setText = (SvgImageView) this.findViewById(R.id.setText);
        this.offText = (SvgImageView) this.findViewById(R.id.offText);
        
        // Set-text blink: each run advances setBlinks, and the runs that see counts 0 to 9 toggle
        // the text (hidden on odd new counts, shown on even) and repost after 250 ms; the eleventh
        // run hides it and clears setBlinking, so one blink lasts about 2.5 s with offText hidden
        // throughout.
        setBlinkHandler = new Handler();
        setBlinkRunnable = new Runnable() {
			@Override
			public void run() {
				offText.setVisibility(View.INVISIBLE);
				if(setBlinks++ < 10) {
					if(setBlinks % 2  == 0) {
						setText.setVisibility(View.VISIBLE);
					} else {
						setText.setVisibility(View.INVISIBLE);
					}
					setBlinkHandler.postDelayed(setBlinkRunnable, 250);
				} else {
					setText.setVisibility(View.INVISIBLE);
					setBlinking = false;
				}
			}
		};
		
		// Lock blink: while lockIconBlinkEnabled holds, the lock swaps between on and off images
		// every 250 ms; once it is cleared, the next run leaves the image matching lockEnabled and
		// clears lockIconBlinking so setLockOn can start a new chain.
		lockIconBlinkHandler = new Handler();
		lockIconBlinkRunnable = new Runnable() {
			@Override
			public void run() {
				int offSvg = R.raw.lcd_lock_off;
				if(lockIconBlinkEnabled) {
					if(lock.getSvg() == R.raw.lcd_lock_on) {
						lock.setSvg(offSvg);
					} else {
						lock.setSvg(R.raw.lcd_lock_on);
					}
					lockIconBlinkHandler.postDelayed(lockIconBlinkRunnable, 250);
				} else {
					lock.setSvg(lockEnabled ? R.raw.lcd_lock_on : offSvg);
					lockIconBlinking = false;
				}
			}
		};
        
        // With no value set yet, this paints the blank all-off state.
        updateView();
	}
	
	
	protected void updateView() {
		// paint the thermometer control with LED digits off
		if(isInEditMode()) {
			return;
		}
		// A null value means no reading: blank digits, action and lock icons over the all-off
		// base.
		if(value == null) {
			digit1.setSvg(R.raw.lcd_empty);
	        digit2.setSvg(R.raw.lcd_empty);
	        digit3.setSvg(R.raw.lcd_empty);
	        actionIcon.setSvg(R.raw.lcd_empty);
	        lock.setSvg(R.raw.lcd_empty);
	        this.base.setSvg(R.raw.lcd_all_off);
	        this.setText.setSvg(R.raw.lcd_set_text);
	        this.offText.setSvg(R.raw.lcd_off_text);
		} else {
			this.base.setSvg(R.raw.lcd_base);
			// Negative readings show as 0.0.
			double displayValue = value;
			if(displayValue < 0) {
				displayValue = 0;
			}
			// turn on only required digits
			String temperature = String.format("%.1f", displayValue);
			// The text keeps one decimal and i walks through it: for 23.5 the text is "23.5",
			// digit1 reads '2' at index 0, digit2 reads '3' at index 1 and digit3 reads index 3;
			// for 7.4 digit1 shows the gray zero, digit2 reads '7' at index 0 and digit3 reads
			// index 2.
			int i = 0;
			// Only readings of 10 or more consume a tens character, and only '1' to '3' are mapped
			// to images.
			if(displayValue >= 10) {
				switch(temperature.charAt(i++)) {
				case '1':
					digit1.setSvg(R.raw.lcd_digit_1_1);
					break;
				case '2':
					digit1.setSvg(R.raw.lcd_digit_1_2);
					break;
				case '3':
					digit1.setSvg(R.raw.lcd_digit_1_3);
					break;
				}
			} else {
				digit1.setSvg(R.raw.lcd_digit_1_0_gray);
			}
			switch(temperature.charAt(i++)) {
			case '0':
				digit2.setSvg(R.raw.lcd_digit_2_0);
				break;
			case '1':
				digit2.setSvg(R.raw.lcd_digit_2_1);
				break;
			case '2':
				digit2.setSvg(R.raw.lcd_digit_2_2);
				break;
			case '3':
				digit2.setSvg(R.raw.lcd_digit_2_3);
				break;
			case '4':
				digit2.setSvg(R.raw.lcd_digit_2_4);
				break;
			case '5':
				digit2.setSvg(R.raw.lcd_digit_2_5);
				break;
			case '6':
				digit2.setSvg(R.raw.lcd_digit_2_6);
				break;
			case '7':
				digit2.setSvg(R.raw.lcd_digit_2_7);
				break;
			case '8':
				digit2.setSvg(R.raw.lcd_digit_2_8);
				break;
			case '9':
				digit2.setSvg(R.raw.lcd_digit_2_9);
				break;
			}
			// skip the decimal separator
			switch(temperature.charAt(i + 1)) {
			case '0':
				digit3.setSvg(R.raw.lcd_digit_3_0);
				break;
			case '1':
				digit3.setSvg(R.raw.lcd_digit_3_1);
				break;
			case '2':
				digit3.setSvg(R.raw.lcd_digit_3_2);
				break;
			case '3':
				digit3.setSvg(R.raw.lcd_digit_3_3);
				break;
			case '4':
				digit3.setSvg(R.raw.lcd_digit_3_4);
				break;
			case '5':
				digit3.setSvg(R.raw.lcd_digit_3_5);
				break;
			case '6':
				digit3.setSvg(R.raw.lcd_digit_3_6);
				break;
			case '7':
				digit3.setSvg(R.raw.lcd_digit_3_7);
				break;
			case '8':
				digit3.setSvg(R.raw.lcd_digit_3_8);
				break;
			case '9':
				digit3.setSvg(R.raw.lcd_digit_3_9);
				break;
			}
		}
    }

	public Double getValue() {
		return value;
	}

	/**
	 * Compares with Double.equals and redraws only on a change; while the stored value is null
	 * every call redraws, including setting null again.
	 */
	public void setValue(Double value) {
		if(this.value == null || !this.value.equals(value)) {
			this.value = value;
			updateView();
		}
	}
	/**
	 * Flame and snowflake share actionIcon, so whichever of setFlameOn and setSnowFlakeOn ran last
	 * decides the image.
	 */
	public void setFlameOn(boolean value) {
		actionIcon.setSvg(value ? R.raw.lcd_flame_on : R.raw.lcd_flame_off);
		actionIcon.setVisibility(View.VISIBLE);
	}
	public void setSnowFlakeOn(boolean value) {
		actionIcon.setSvg(value ? R.raw.lcd_snowflake_on : R.raw.lcd_snowflake_off);
		actionIcon.setVisibility(View.VISIBLE);
	}
	/**
	 * Sets the image without touching lockEnabled or the blink flags; a running blink keeps
	 * toggling over it.
	 */
	public void setLockOn(boolean value) {
		lock.setSvg(value ? R.raw.lcd_lock_on : R.raw.lcd_lock_off);
		lock.setVisibility(View.VISIBLE);
	}
	public void setOffTextVisible(boolean value) {
		offText.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * An invalid state blinks the lock, posting a chain only if none is running; a valid one stops
	 * the blink and shows the image at once, and the pending blink run then lands on the same
	 * image since lockEnabled was just set.
	 */
	public void setLockOn(boolean value, boolean valid) {
		lockEnabled = value;
		if(!valid) {
			lockIconBlinkEnabled = true;
			if(!lockIconBlinking) {
				lockIconBlinking = true;
				lockIconBlinkHandler.post(lockIconBlinkRunnable);
			}
		} else {
			lockIconBlinkEnabled = false;
			lock.setSvg(value ? R.raw.lcd_lock_on : R.raw.lcd_lock_off);
			lock.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * setBlinks counts ticks of the current set-text blink; setBlinking marks a chain as posted.
	 */
	private int setBlinks = 0;
	private boolean setBlinking = false;
	private Handler setBlinkHandler;
	private Runnable setBlinkRunnable;
	
	/**
	 * lockIconBlinkEnabled asks the chain to keep toggling; lockIconBlinking marks a chain as
	 * still posted.
	 */
	private boolean lockIconBlinkEnabled = false;
	private boolean lockIconBlinking = false;
	private Handler lockIconBlinkHandler;
	private Runnable lockIconBlinkRunnable;
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The lock blink stops with the view; the next invalid lock state starts it again.
		if(lockIconBlinkHandler != null) {
			lockIconBlinkHandler.removeCallbacks(lockIconBlinkRunnable);
		}
		lockIconBlinking = false;
	}

	/**
	 * Resetting the count means a call during a blink extends it to ten fresh toggles without
	 * posting a second chain.
	 */
	public void startSetTextAnimation() {
		setBlinks = 0;
		if(!setBlinking) {
			setBlinking = true;
			setBlinkHandler.post(setBlinkRunnable);
		}
	}
}
