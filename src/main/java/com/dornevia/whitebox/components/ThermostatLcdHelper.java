/*
 * Drives a thermostat's LCD view and its plus and minus buttons from the state of a Thermostat.
 * update reads the device and sets the displayed temperature, the off text, the flame, snowflake
 * and lock icons, and whether the buttons work. A button press changes the local set temperature,
 * shows it for five seconds and restarts a 1.5-second timer; when that timer ends, the value goes
 * to the device on a background task. After a local change, update waits four seconds before it
 * overwrites the set temperature with the device's value.
 */
package com.dornevia.whitebox.components;

import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.devices.thermostat.Thermostat;
import com.dornevia.whitebox.core.devices.thermostat.ThermostatState;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatActivity;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatMainFragment;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

public class ThermostatLcdHelper
{
    private static final double MIN_TEMP = 7.0;
    private static final double MAX_TEMP = 30.0;

    private Thermostat thermostat;
    private ThermostatMainFragment fragment;
    /**
     * Which value updateLcd shows: the room temperature, or the set temperature being edited.
     */
    private TemperatureType currentTemperature;
    private Double setTemperature = null;
    private Double roomTemperature = null;

    private View tempButtonsContainer;
    private ImageButton ibIncrease;
    private ImageButton ibDecrease;

    private ThermostatLcdView thermostatLcdView;

    protected WhiteBox whiteBox;
    private CountDownTimer timer;
    private CountDownTimer sendCommandTimer;
    /**
     * Time of the last local change or device refresh of the set temperature. update refreshes
     * from the device only after more than 4000 ms have passed since this time.
     */
    private long lastSetChangeTick = 0;

    public ThermostatLcdHelper(ThermostatMainFragment fragment, View rootView, Thermostat thermostat)
    {
        currentTemperature = TemperatureType.ROOM;

        // Switches the display back to the room temperature after a while
        timer = new CountDownTimer(5000, 250)
        {

            public void onTick(long millisUntilFinished)
            {

            }

            public void onFinish()
            {
                currentTemperature = TemperatureType.ROOM;
                update();
            }
        };

        this.fragment = fragment;
        this.thermostat = thermostat;

        tempButtonsContainer = rootView.findViewById(R.id.tempButtonsContainer);
        ibIncrease = (ImageButton) rootView.findViewById(R.id.ibIncrease);
        ibIncrease.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (getSetTemperature() != null)
                {
                    // The first press only switches the display to the set temperature without
                    // changing it. Later presses while it is shown step it by 0.5, and
                    // setSetTemperature clamps the result.
                    if (currentTemperature != TemperatureType.SET)
                    {
                        currentTemperature = TemperatureType.SET;
                        setSetTemperature(getSetTemperature());
                    }
                    else
                    {
                        currentTemperature = TemperatureType.SET;
                        setSetTemperature(getSetTemperature() + 0.5);
                    }

                    // Restarts the send delay, so a run of presses sends only the last value.
                    runChangeSetTask();

                    timer.start();
                    thermostatLcdView.startSetTextAnimation();
                }
            }
        });

        ibDecrease = (ImageButton) rootView.findViewById(R.id.ibDecrease);
        ibDecrease.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same flow as the increase button, stepping down by 0.5.
                if (setTemperature != null)
                {
                    if (currentTemperature != TemperatureType.SET)
                    {
                        currentTemperature = TemperatureType.SET;
                        setSetTemperature(getSetTemperature());
                    }
                    else
                    {
                        currentTemperature = TemperatureType.SET;
                        setSetTemperature(getSetTemperature() - 0.5);
                    }

                    runChangeSetTask();

                    timer.start();
                    thermostatLcdView.startSetTextAnimation();
                }
            }
        });

        // Must be found before the setSetTemperature and update calls below, which both write to
        // it.
        thermostatLcdView = (ThermostatLcdView) rootView.findViewById(R.id.lcd);

        setTempButtonEnable(false);
        thermostatLcdView.setFlameOn(false);
        thermostatLcdView.setLockOn(false);

        setSetTemperature(null);

        whiteBox = WhiteBoxSystem.getInstance(getActivity()).getActive();

        update();

        // Sends the new set temperature once the user stops pressing the buttons
        sendCommandTimer = new CountDownTimer(1500, 1500)
        {
            public void onTick(long millisUntilFinished)
            {
            }

            public void onFinish()
            {
                new ChangeSetTemperatureTask().execute();
            }
        };
    }

    /**
     * Enabled buttons get the theme's primary colour as a tint; disabled ones get a light grey
     * tint.
     */
    private void setTempButtonEnable(boolean enable)
    {
        if (enable)
        {
            ibIncrease.setEnabled(true);
            ibDecrease.setEnabled(true);
            ibIncrease.setColorFilter(ContextCompat.getColor(getActivity(), R.color.theme_primary));
            ibDecrease.setColorFilter(ContextCompat.getColor(getActivity(), R.color.theme_primary ));
        }
        else
        {
            ibIncrease.setEnabled(false);
            ibDecrease.setEnabled(false);
            ibIncrease.setColorFilter(ContextCompat.getColor(getActivity(), R.color.md_grey_200));
            ibDecrease.setColorFilter(ContextCompat.getColor(getActivity(), R.color.md_grey_200));
        }
    }

    public void update()
    {
        // Does nothing for an invalid thermostat. Any exception from the thermostat is caught here
        // and leaves the display as it was.
        try
        {
            if (thermostat.isValid())
            {
                if (thermostat.isOnline())
                {
                    roomTemperature = thermostat.getRoomTemperature();

                    // Skips refreshing the set temperature within 4 seconds of a local change.
                    // Because the tick is also reset after each refresh, the device value is read
                    // at most once every 4 seconds.
                    if (System.currentTimeMillis() - lastSetChangeTick > 4000l)
                    {
                        Double temp = thermostat.getSetTemperature();
                        if (temp != null)
                        {
                            // Rounds to a whole degree unless the fraction is exactly 0.5: 21.7
                            // becomes 22, 21.3 becomes 21, and 21.5 stays as it is.
                            if (temp - Math.floor(temp) > 0.5)
                                temp = Math.ceil(temp);
                            else if (temp - Math.floor(temp) < 0.5)
                                temp = Math.floor(temp);

                            setSetTemperature(temp);
                        }
                        lastSetChangeTick = System.currentTimeMillis();
                    }

                    thermostatLcdView.setLockOn(thermostat.isKeyboardLocked());

                    // Mode 0 shows the off text and the room temperature and disables the buttons.
                    // The action value then drives the flame icon in op mode 4 and the snowflake
                    // icon otherwise.
                    if (thermostat.getMode() == 0)
                    {
                        thermostatLcdView.setOffTextVisible(true);
                        thermostatLcdView.setFlameOn(false);
                        setTempButtonEnable(false);
                        thermostatLcdView.setValue(roomTemperature);

                        if (thermostat.getOpMode() == 4)
                        {
                            thermostatLcdView.setFlameOn(thermostat.getAction() == 0 ? false : true);
                        }
                        else
                        {
                            thermostatLcdView.setSnowFlakeOn(thermostat.getAction() == 0 ? false : true);
                        }
                    }
                    else
                    {
                        // Op mode 3 in the CHRONO_COOLING_OFF state also shows the off text and
                        // the room temperature, but leaves the buttons enabled.
                        if (thermostat.getOpMode() == 3 && thermostat.getState() == ThermostatState.CHRONO_COOLING_OFF)
                        {
                            thermostatLcdView.setOffTextVisible(true);
                            thermostatLcdView.setFlameOn(false);
                            setTempButtonEnable(true);
                            thermostatLcdView.setValue(roomTemperature);

                            if (thermostat.getOpMode() == 4)
                            {
                                thermostatLcdView.setFlameOn(thermostat.getAction() == 0 ? false : true);
                            }
                            else
                            {
                                thermostatLcdView.setSnowFlakeOn(thermostat.getAction() == 0 ? false : true);
                            }
                        }
                        else
                        {
                            // Other modes hide the off text and show the buttons container. The
                            // LCD value is not written here, so it keeps what updateLcd last set.
                            thermostatLcdView.setOffTextVisible(false);
                            setTempButtonEnable(true);
                            if (thermostat.getOpMode() == 4)
                            {
                                thermostatLcdView.setFlameOn(thermostat.getAction() == 0 ? false : true);
                            }
                            else
                            {
                                thermostatLcdView.setSnowFlakeOn(thermostat.getAction() == 0 ? false : true);
                            }
                            thermostatLcdView.setLockOn(thermostat.isKeyboardLocked());

                            tempButtonsContainer.setVisibility(View.VISIBLE);
                        }
                    }
                }
                else
                {
                    // When offline, clears the flame and lock icons and leaves the rest as it is.
                    thermostatLcdView.setFlameOn(false);
                    thermostatLcdView.setLockOn(false);
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    private void setSetTemperature(Double value)
    {
        try
        {
            // Clamps the value to the thermostat's own set-point range; for example, 30.5 with a
            // maximum of 30 becomes 30.0. null is stored as it is, and the LCD is refreshed either
            // way.
            setTemperature = value;

            if (value != null)
            {
                if (setTemperature > thermostat.getSetMaxTemperature())
                {
                    setTemperature = (double) thermostat.getSetMaxTemperature();
                }
                if (setTemperature < thermostat.getSetMinTemperature())
                {
                    setTemperature = (double) thermostat.getSetMinTemperature();
                }
            }
            updateLcd();
        }
        catch (Exception e)
        {
        }
    }

    private Double getSetTemperature()
    {
        return setTemperature;
    }

    public ThermostatActivity getActivity()
    {
        // Casts the fragment's activity, so the fragment must be attached to a ThermostatActivity
        // whenever colours or the WhiteBox instance are looked up.
        return (ThermostatActivity) fragment.getActivity();
    }

    private void runChangeSetTask()
    {
        // Marks the local change so update won't overwrite it, then restarts the send timer from
        // zero.
        lastSetChangeTick = System.currentTimeMillis();
        sendCommandTimer.cancel();
        sendCommandTimer.start();
    }

    private class ChangeSetTemperatureTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // Reads the field when the task runs, so it sends the latest value; any exception
                // is dropped.
                thermostat.setSetTemperature(setTemperature);
            }
            catch (Exception e)
            {
            }
            return null;
        }
    }

    private void updateLcd()
    {
        Double value;
        // When no value exists yet, null is passed to the view.
        if (currentTemperature == TemperatureType.ROOM)
        {
            value = roomTemperature;
        }
        else
        {
            value = setTemperature;
        }

        thermostatLcdView.setValue(value);
    }

    private enum TemperatureType
    {
        SET,
        ROOM
    }
}
