package com.dornevia.whitebox.components;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dornevia.whitebox.R;

import java.util.Locale;

/**
 * Boost dialog: shows a boost time and temperature and reports each button to the listener, which
 * changes the values and sets them back.
 */
public class BoostDialogHelper {

    /**
     * Dialog click listener.
     */
    public interface OnBoostDialogClickListener {
        /**
         * @param id        id of the clicked view
         * @param viewIndex index of the clicked button in the dialog
         * @param action    0 cancel, 1 confirm, 2 time up, 3 time down, 4 temperature up,
         *                  5 temperature down
         */
        void OnPlugDialogClick(int id, int viewIndex, int action);
    }

    /**
     * The dialog's buttons; a button's index here is its action code.
     */
    private static final int[] BUTTONS = {R.id.boostCancel, R.id.boostConfirm, R.id.boostTimePlus,
            R.id.boostTimeMinus, R.id.boostTemperaturePlus, R.id.boostTemperatureMinus};

    private OnBoostDialogClickListener listener;
    private AlertDialog dialog;
    private TextView time;
    private TextView temperature;

    public void setOnDialogClickListener(OnBoostDialogClickListener listener) {
        this.listener = listener;
    }

    public void show(Context context, int layoutId) {
        View view = LayoutInflater.from(context).inflate(layoutId, null);
        time = (TextView) view.findViewById(R.id.boostTime);
        temperature = (TextView) view.findViewById(R.id.boostTemperature);
        for (int i = 0; i < BUTTONS.length; i++) {
            final int index = i;
            view.findViewById(BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.OnPlugDialogClick(v.getId(), index, index);
                    }
                }
            });
        }
        dialog = new AlertDialog.Builder(context).setView(view).create();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void setTemperature(float temperature) {
        this.temperature.setText(String.format(Locale.getDefault(), "%.1f°", temperature));
    }

    /**
     * @param time minutes, e.g. 90 shows 1:30
     */
    public void setTime(int time) {
        this.time.setText(String.format(Locale.getDefault(), "%d:%02d", time / 60, time % 60));
    }
}
