/*
 * Settings fragments get the WhiteBox chosen by their host activity. startPreferenceActivity opens
 * further settings screens for that same device by passing its serial as "wb_serial".
 */
package com.dornevia.whitebox;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.dornevia.whitebox.core.whitebox.WhiteBox;

public class BasePreferenceFragment extends PreferenceFragment {
    protected WhiteBox whiteBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires a BasePreferenceActivity host; getWhiteBox returns null when no serial
        // was passed and no device is active.
        whiteBox = ((BasePreferenceActivity) getActivity()).getWhiteBox();
    }


    protected void startPreferenceActivity(Class<?> activity) {
        Intent intent = new Intent(getActivity(), activity);
        intent.putExtra("wb_serial", whiteBox.getSerial());
        startActivity(intent);
    }
}
