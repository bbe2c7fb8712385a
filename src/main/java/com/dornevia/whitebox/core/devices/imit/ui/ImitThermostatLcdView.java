/*
 * Draws a thermostat LCD from separate SVG segments: a three-digit room temperature and set
 * temperature, a four-digit clock, mode text, heat/cool icons, an off marker and a boost marker.
 * Each digit image is found by formatting a raw resource name from a pattern, the slot position
 * and the character. setTemperatures stores the values and calls updateView to redraw the digits,
 * and setAll then overrides visibility for the mode and for boost. onFinishInflate binds the
 * children and builds the blink runnable, so the setters depend on inflation having finished.
 */
package com.dornevia.whitebox.core.devices.imit.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.components.SvgImageView;
import com.dornevia.whitebox.core.devices.thermostat.Thermostat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImitThermostatLcdView extends RelativeLayout {


    protected SvgImageView base;
    protected SvgImageView roomTBase;
    /**
     * Slots run left to right as tens, units and tenths; for example, 21.5 fills them with 2, 1
     * and 5.
     */
    protected SvgImageView[] roomT = new SvgImageView[3];
    protected SvgImageView setTBase;
    protected SvgImageView[] setT = new SvgImageView[3];
    protected SvgImageView[] time = new SvgImageView[4];
    protected SvgImageView textAutoMan;
    protected SvgImageView textSet;
    protected SvgImageView iconSnowSun;
    protected SvgImageView iconFlameFan;
    protected SvgImageView off;
    protected SvgImageView boost;

    /**
     * A null value hides that temperature's digits and its base segment.
     */
    protected Double roomTValue;
    protected Double setTValue;

    private Handler setBlinkHandler;
    private Runnable setBlinkRunnable;
    /**
     * setBlinks counts runnable steps. setBlinking stops a second runnable from being posted while
     * one is already running.
     */
    private int setBlinks = 0;
    private boolean setBlinking = false;

    /**
     * Gives four characters of 24-hour hours and minutes, one for each time slot.
     */
    private SimpleDateFormat timeFormatter = new SimpleDateFormat("HHmm");

    public ImitThermostatLcdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.imit_thermostat_lcd_view, this, true);
    }

    public static ImitThermostatLcdView inflate(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return (ImitThermostatLcdView) inflater.inflate(R.layout.imit_thermostat_lcd_view, parent, false);
    }

    public ImitThermostatLcdView(Context context) {
        this(context, null);
    }

    public ImitThermostatLcdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        base = (SvgImageView)findViewById(R.id.base);

        roomTBase = (SvgImageView)findViewById(R.id.roomTBase);
        roomT[0] = (SvgImageView)findViewById(R.id.roomTD1);
        roomT[1] = (SvgImageView)findViewById(R.id.roomTD2);
        roomT[2] = (SvgImageView)findViewById(R.id.roomTD3);

        setTBase = (SvgImageView)findViewById(R.id.setTBase);
        setT[0] = (SvgImageView)findViewById(R.id.setTD1);
        setT[1] = (SvgImageView)findViewById(R.id.setTD2);
        setT[2] = (SvgImageView)findViewById(R.id.setTD3);

        time[0] = (SvgImageView)findViewById(R.id.timeD1);
        time[1] = (SvgImageView)findViewById(R.id.timeD2);
        time[2] = (SvgImageView)findViewById(R.id.timeD3);
        time[3] = (SvgImageView)findViewById(R.id.timeD4);


        textSet = (SvgImageView)findViewById(R.id.textSet);
        textAutoMan = (SvgImageView)findViewById(R.id.textAutoMan);
        iconSnowSun = (SvgImageView)findViewById(R.id.iconSnowSun);
        iconFlameFan = (SvgImageView)findViewById(R.id.iconFlameFan);
        off = (SvgImageView)findViewById(R.id.off);
        boost = (SvgImageView)findViewById(R.id.boost);





        // Created during inflation, so it posts to that thread's looper.
        setBlinkHandler = new Handler();
        setBlinkRunnable = new Runnable() {
            @Override
            public void run() {
                // Trace after a start: steps 1 to 10 leave the label hidden on odd counts and
                // shown on even counts, 250 ms apart. Step 11 fails the test, hides the label and
                // clears setBlinking. The result is five flashes, ending hidden.
                textSet.setVisibility(INVISIBLE);
                if (setBlinks++ < 10) {

                    if (setBlinks % 2 == 0) {
                        textSet.setVisibility(VISIBLE);
                    } else {
                        textSet.setVisibility(INVISIBLE);
                    }

                    setBlinkHandler.postDelayed(this, 250);
                } else {
                    textSet.setVisibility(INVISIBLE);
                    setBlinking = false;
                }
            }
        };

        updateView();
    }

    protected void setTemperatureValue(SvgImageView[] lcdVector, SvgImageView base, Double temperature, String resourceName) {
        if (temperature == null) {
            base.setVisibility(INVISIBLE);
            for (SvgImageView view : lcdVector) {
                view.setVisibility(INVISIBLE);
            }
        } else {
            // The decimal point is dropped and the string is left-padded to three characters. 21.5
            // gives "215", and 7.0 gives " 70", so slot 0 is hidden.
            String tempString = padLeftSpaces(String.format(Locale.ENGLISH, "%.1f", temperature).replace( ".", "" ),3);

            for (int i = 0; i < lcdVector.length; i++) {
                String charString = String.valueOf(tempString.charAt(i));

                if (charString.equals(" ")) {
                    lcdVector[i].setVisibility(INVISIBLE);
                } else {
                    // Positions in the name are 1-based here; for example, slot 0 showing 2 gives
                    // "lcd_imit_rt_1_2".
                    String mDrawableName = String.format(Locale.ENGLISH, resourceName, i+1, charString);

                    // getIdentifier returns 0 when no raw resource has that name.
                    int resID = getResources().getIdentifier(mDrawableName , "raw", getContext().getPackageName());

                    lcdVector[i].setSvg(resID);
                    lcdVector[i].setVisibility(VISIBLE);
                }
            }
        }
    }

    protected void setTime(boolean visible) {
        // {hour}{hour}{minute}{minute} - "lcd_imit_st_%d_%s" >> "lcd_imit_st_0_1"

        String resourceName = "lcd_imit_st_%d_%s";

        // The clock is read only when this runs, so the shown time changes only when setAll is
        // called again.
        for (SvgImageView v : time)
            v.setVisibility(visible ? VISIBLE : INVISIBLE);

        if (visible) {
            String text = timeFormatter.format(new Date());

            for (int i = 0; i < time.length; i++) {
                String charString = String.valueOf(text.charAt(i));

                if (charString.equals(" ")) {
                    time[i].setVisibility(INVISIBLE);
                } else {
                    // Unlike the temperatures, clock positions use the 0-based index.
                    String mDrawableName = String.format(Locale.ENGLISH, resourceName, i, charString);

                    int resID = getResources().getIdentifier(mDrawableName , "raw", getContext().getPackageName());

                    time[i].setSvg(resID);
                    time[i].setVisibility(VISIBLE);
                }
            }
        }
    }


    public static String padLeftSpaces(String str, int n) {
        // Builds "%1$3s" for n = 3, which right-aligns the string. A longer string is not cut.
        return String.format("%1$" + (n) + "s", str);
    }


    protected void updateView() {
        // Digit drawing is skipped in the layout editor preview.
        if (!isInEditMode()) {

            setTemperatureValue(roomT, roomTBase, roomTValue, "lcd_imit_rt_%d_%s");
            setTemperatureValue(setT, setTBase, setTValue, "lcd_imit_st_%d_%s");

        }
    }


    public void setTemperatures(Double roomT, Double setT) {
        setRoomTValue(roomT);
        setSetTValue(setT);
    }


    public void setRoomTValue(Double roomTValue) {
        // Redraws only on a real change. While the stored value is null, every call redraws,
        // including a call that passes null again.
        if (this.roomTValue == null || !this.roomTValue.equals(roomTValue)) {
            this.roomTValue = roomTValue;
            updateView();
        }
    }

    public void setSetTValue(Double setTValue) {
        if (this.setTValue == null || !this.setTValue.equals(setTValue)) {
            this.setTValue = setTValue;
            updateView();
        }
    }

    /**
     * Mode 0 is drawn as off: the off marker and the clock show, and the temperatures, mode text
     * and icons hide. Any other mode does the reverse.
     */
    public void setAll(int opMode, int mode, int action, boolean boost) {
        iconSnowSun.setVisibility(mode == 0 ? INVISIBLE : VISIBLE);
        iconFlameFan.setVisibility(mode == 0 ? INVISIBLE : VISIBLE);
        textAutoMan.setVisibility(mode == 0 ? INVISIBLE : VISIBLE);
        off.setVisibility(mode == 0 ? VISIBLE : INVISIBLE);

        for (SvgImageView v : roomT)
            v.setVisibility(mode == 0 ? INVISIBLE : VISIBLE);

        roomTBase.setVisibility(mode == 0 ? INVISIBLE : VISIBLE);

        for (SvgImageView v : setT)
            v.setVisibility(mode == 0 ? INVISIBLE : VISIBLE);

        setTBase.setVisibility(mode == 0 ? INVISIBLE : VISIBLE);

        // The digits themselves show as the temperatures ask: leading blanks and a missing value
        // stay hidden.
        if (mode != 0)
            updateView();

        // Modes other than manual and chrono keep whatever mode-text image was set before.
        switch (mode) {
            case Thermostat.MODE_MANUAL:
                textAutoMan.setSvg(R.raw.lcd_imit_text_man);
                break;

            case Thermostat.MODE_CHRONO:
                textAutoMan.setSvg(R.raw.lcd_imit_text_auto);
                break;
        }


        // Other opMode values keep the icons from the previous call.
        switch (opMode) {
            case Thermostat.OP_MODE_COOLING:
                iconSnowSun.setSvg(R.raw.lcd_imit_icon_sun);
                iconFlameFan.setSvg(R.raw.lcd_imit_icon_fan);
                break;
            case Thermostat.OP_MODE_HEATING:
                iconSnowSun.setSvg(R.raw.lcd_imit_icon_snow);
                iconFlameFan.setSvg(R.raw.lcd_imit_icon_flame);
                break;
        }

        if (mode != 0) {
            // Outside mode 0, action 0 hides the flame/fan icon that was just made visible.
            iconFlameFan.setVisibility(action == 0 ? INVISIBLE : VISIBLE);
        }

        // The clock shows only in mode 0.
        setTime(mode == 0 ? true : false);

        this.boost.setVisibility(boost ? VISIBLE : INVISIBLE);

        // Boost hides the set temperature after updateView has drawn it.
        if (boost) {
            for (SvgImageView v : setT)
                v.setVisibility(INVISIBLE);

            setTBase.setVisibility(INVISIBLE);
        }
    }

    /**
     * Resetting the counter while a blink is running restarts the ten steps without posting a
     * second runnable.
     */
    public void startSetTextAnimation() {
        setBlinks = 0;
        if (!setBlinking) {
            setBlinking = true;
            setBlinkHandler.post(setBlinkRunnable);
        }
    }

}
