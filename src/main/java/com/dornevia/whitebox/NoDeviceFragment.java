/*
 * Shown when there are no devices, this fragment fills a message with the box name and offers a
 * button that opens an add-device screen.
 */
package com.dornevia.whitebox;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dornevia.whitebox.core.devices.smartplug.ui.AddDeviceWithLabelActivity;
import com.dornevia.whitebox.core.devices.smartplug.ui.SmartPlugFragment;

public class NoDeviceFragment extends SmartPlugFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.no_device_fragment, container, false);

        TextView textView = (TextView) rootView.findViewById(R.id.no_device_message);
        // The {box_name} placeholder in the message resource is replaced with the box_name string.
        textView.setText(getString(R.string.no_device_fragment_message).replace("{box_name}", getString(R.string.box_name)));

        Button buttonAddDevice = (Button) rootView.findViewById(R.id.buttonAddDevice);
        buttonAddDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same OEM string comparison as the drawer's new-device item, but with no
                // demo-mode or devices-read check.
                if(getActivity().getString(R.string.oem).equals(getActivity().getString(R.string.oem_astrel)) ) {
                    getActivity().startActivity(new Intent(getActivity(), AddDeviceActivity.class));
                } else {
                    getActivity().startActivity(new Intent(getActivity(), AddDeviceWithLabelActivity.class));
                }
            }
        });
        return rootView;
    }
}
