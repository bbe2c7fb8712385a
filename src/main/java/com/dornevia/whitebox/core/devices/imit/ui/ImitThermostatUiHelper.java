/*
 * Connects the thermostat screen's plus/minus buttons and LCD to a Thermostat. update() pulls the
 * room and set temperatures from the device and enables the buttons. Each press changes a local
 * set temperature by 0.1, clamps it to the device limits, redraws the LCD and restarts a 1.5 s
 * countdown. When the countdown finishes, an AsyncTask sends the value, so a burst of presses
 * sends one command. lastSetChangeTick keeps device values from overwriting a local change for 4
 * s. updateLcd casts the thermostat to ImitThermostat.
 */
package com.dornevia.whitebox.core.devices.imit.ui;

import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.components.Utils;
import com.dornevia.whitebox.core.devices.imit.ImitThermostat;
import com.dornevia.whitebox.core.devices.thermostat.Thermostat;
import com.dornevia.whitebox.core.devices.thermostat.ThermostatState;
import com.dornevia.whitebox.core.devices.thermostat.ui.ThermostatActivity;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

public class ImitThermostatUiHelper {

    protected WhiteBox whiteBox;
    private static final double MAX_TEMP = 30;
    private static final double MIN_TEMP = 7;

    private Thermostat thermostat;
    private ImitThermostatMainFragment fragment;
    private ImitThermostatLcdView thermostatLcdView;

    private Double setTemperature = null;
    private Double roomTemperature = null;

    private View tempButtonsContainer;

    private ImageButton ibIncrease;
    private ImageButton ibDecrease;

    private CountDownTimer sendCommandTimer;
    private long lastSetChangeTick = 0;


    public ImitThermostatUiHelper(ImitThermostatMainFragment fragment, View rootView, Thermostat thermostat) {
        this.fragment = fragment;
        this.thermostat = thermostat;

        tempButtonsContainer = rootView.findViewById(R.id.tempButtonsContainer);

        ibIncrease = (ImageButton)rootView.findViewById(R.id.ibIncrease);
        ibIncrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSetTemperature() != null) {
                    // The step is 0.1f widened to double, and setSetTemperature rounds the sum to
                    // one decimal; for example, 21.5 plus the step rounds to 21.6.
                    setSetTemperature(getSetTemperature() + 0.10000000149011612); //double 0.1 not exactly is 0.1, so we using float
                    runChangeSetTask();
                    // The blinking SET label marks a change waiting to be sent.
                    thermostatLcdView.startSetTextAnimation();
                }
            }
        });


        ibDecrease = (ImageButton)rootView.findViewById(R.id.ibDecrease);
        ibDecrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (setTemperature != null) {
                    setSetTemperature(getSetTemperature() - 0.10000000149011612); //double 0.1 not exactly is 0.1, so we using float
                    runChangeSetTask();
                    thermostatLcdView.startSetTextAnimation();
                }
            }
        });


        // Must be bound before setSetTemperature below, because that call reaches updateLcd.
        thermostatLcdView = (ImitThermostatLcdView) rootView.findViewById(R.id.lcd);

        // The buttons stay disabled until update finds the thermostat valid and online.
        setTempButtonEnable(false);
        setSetTemperature(null);

        whiteBox = WhiteBoxSystem.getInstance(getActivity()).getActive();

        update();

        // With equal duration and interval, onTick does nothing useful, and onFinish fires 1.5 s
        // after the last restart.
        sendCommandTimer = new CountDownTimer(1500, 1500) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                new ChangeSetTemperatureTask().execute();
            }
        };
    }


    private void setTempButtonEnable(boolean enable) {
        if (enable) {
            ibIncrease.setEnabled(true);
            ibDecrease.setEnabled(true);

            ibIncrease.setColorFilter(ContextCompat.getColor(getActivity(), R.color.theme_primary));
            ibDecrease.setColorFilter(ContextCompat.getColor(getActivity(), R.color.theme_primary));
        } else {
            ibIncrease.setEnabled(false);
            ibDecrease.setEnabled(false);

            ibIncrease.setColorFilter(ContextCompat.getColor(getActivity(), R.color.md_grey_200));
            ibDecrease.setColorFilter(ContextCompat.getColor(getActivity(), R.color.md_grey_200));
        }
    }


    public void update() {
        try {

            if (thermostat.isValid() && thermostat.isOnline()) {
                roomTemperature = thermostat.getRoomTemperature();
                // The tick starts at 0, so the first update takes the device value. Because the
                // tick is reset after each read, the device set temperature is taken at most once
                // every 4 s, even without local changes.
                if (System.currentTimeMillis() - lastSetChangeTick > 4000) {
                    // take the set temperature from the device only if it was not changed here in the last 4 sec
                    Double temp;
                    temp = thermostat.getSetTemperature();

                    if (temp != null) {
                        // Snaps values near a whole degree: 21.95 becomes 22.0 and 22.04 becomes
                        // 22.0. A value such as 21.5 is left as it is.
                        if (temp - Math.floor(temp) > 0.9) {
                            temp = Math.ceil(temp);
                        } else if (temp - Math.floor(temp) < 0.1) {
                            temp = Math.floor(temp);
                        }
                    }

                    setSetTemperature(temp);

                    lastSetChangeTick = System.currentTimeMillis();
                }

                // In off mode the room temperature goes straight to the LCD. In the other branch
                // it reaches the LCD only through updateLcd, when the 4 s branch above has run.
                if (thermostat.getMode() == Thermostat.MODE_OFF) {
                    setTempButtonEnable(false);
                    thermostatLcdView.setRoomTValue(roomTemperature);
                } else {
                    if (thermostat.getOpMode() == Thermostat.OP_MODE_COOLING
                            && thermostat.getState() == ThermostatState.CHRONO_COOLING_OFF ) {
                        setTempButtonEnable(true);
                        thermostatLcdView.setRoomTValue(roomTemperature);
                    } else {
                        setTempButtonEnable(true);
                        tempButtonsContainer.setVisibility(View.VISIBLE);
                    }
                }

            }
        }catch (Exception e) {

        }
    }


    private void setSetTemperature(Double setTemperature) {
        try {
            this.setTemperature = setTemperature;


            if (this.setTemperature != null) {
                // After rounding, the value is clamped to the device range; for example, 30.1
                // against a maximum of 30 becomes 30.0.
                this.setTemperature = Utils.round(this.setTemperature ,1);

                if (this.setTemperature > thermostat.getSetMaxTemperature())
                    this.setTemperature = (double) thermostat.getSetMaxTemperature();

                if (this.setTemperature < thermostat.getSetMinTemperature())
                    this.setTemperature = (double) thermostat.getSetMinTemperature();
            }

            // Also runs for null, which hides the set digits.
            updateLcd();

        } catch (Exception e) {

        }
    }

    private Double getSetTemperature() {
        return this.setTemperature;
    }

    public ThermostatActivity getActivity() {
        return (ThermostatActivity)fragment.getActivity();
    }



    /**
     * Cancelling and restarting means the command goes out 1.5 s after the last press, and moving
     * the tick delays the next device read by 4 s.
     */
    private void runChangeSetTask() {

        // postpone taking the set temperature from the device
        lastSetChangeTick = System.currentTimeMillis();

        sendCommandTimer.cancel();
        sendCommandTimer.start();
    }


    private class ChangeSetTemperatureTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Reads the field when the task runs, so it sends the latest value rather than the
                // value at scheduling time. Failures are dropped.
                thermostat.setSetTemperature(setTemperature);
            } catch (Exception e) {

            }


            return null;
        }

    }


    private void updateLcd() {
        thermostatLcdView.setTemperatures(roomTemperature, setTemperature);
        // Requires an ImitThermostat; any other Thermostat makes this cast throw, and the callers'
        // catch blocks swallow the exception.
        ImitThermostat imitThermostat = (ImitThermostat)thermostat;
        thermostatLcdView.setAll(thermostat.getOpMode(), thermostat.getMode(), thermostat.getAction(), imitThermostat.isBoostActive());
    }

}
