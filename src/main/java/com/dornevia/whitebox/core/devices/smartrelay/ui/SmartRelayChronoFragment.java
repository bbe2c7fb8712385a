/*
 * Shows the relay's weekly on/off schedule through ChronoFragmentHelper and wires its edit
 * callback and the options menu to other screens. Editing a selection and opening settings each
 * replace the activity's fragmentHolder and add to the back stack, so Back returns here. The send
 * item hands the schedule to the parent activity.
 */
package com.dornevia.whitebox.core.devices.smartrelay.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.dornevia.whitebox.ChronoFragmentHelper;
import com.dornevia.whitebox.DeviceActivity;
import com.dornevia.whitebox.OnSelectionEditListener;
import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.devices.smartplug.ui.OnOffChronoEditorFragment;
import com.dornevia.whitebox.core.devices.smartplug.ui.SmartPlugChronoSettingsFragment;

public class SmartRelayChronoFragment extends SmartRelayFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_sp_chrono, container, false);
        ButterKnife.bind(this, rootView);

		// Held as final so the edit listener below can still use it after onCreateView returns.
		final DeviceActivity mainActivity = (DeviceActivity) getActivity();

		ChronoFragmentHelper helper = new ChronoFragmentHelper(this, rootView);
		helper.setOnSelectionEditListener(new OnSelectionEditListener() {
			@Override
			public void onSelectionEdit() {
				OnOffChronoEditorFragment f = new OnOffChronoEditorFragment();
				mainActivity.getFragmentManager().beginTransaction().replace(R.id.fragmentHolder, f).addToBackStack("CHRONO_EDIT").commit();
			}
		});
		mainActivity.setSubtitle(R.string.week_chrono);
		mainActivity.resetActionBar(true);
        setHasOptionsMenu(true);
        mainActivity.resetActionBar(true, 1);
		return rootView;
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_sp_chrono, menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem m) {
		switch (m.getItemId()) {
		case R.id.action_chrono_send:
			getParentActivity().sendChrono();
			break;
		case R.id.action_chrono_settings:
            // Reuses the smart plug schedule settings screen, pushed under the back stack name
            // CHRONO_SETTINGS.
            SmartPlugChronoSettingsFragment f = new SmartPlugChronoSettingsFragment();
			getFragmentManager().beginTransaction().replace(R.id.fragmentHolder, f).addToBackStack("CHRONO_SETTINGS").commit();
		default:break;
		}
		// The result always comes from the superclass, for handled items too.
		return super.onOptionsItemSelected(m);
	}
}
