/*
 * Runs a setup wizard that looks for a new WhiteBox, lets the user name it and pick a time zone,
 * then saves these and opens the device list. Discovery runs in WhiteBoxDiscoverTask, which is
 * started on every resume and cancelled on pause; its result sets the discovered flag and
 * whiteBox, and updateUi switches between the search and found panels based on that flag. Entering
 * the found state starts ReadTimeZoneTask, which polls the active box and preselects its zone in
 * the spinner. The close button runs FinalizeTask to push name, description and zone to the box,
 * while the demo button skips setup through EnableDemoModeTask. Each background task shows a
 * non-cancelable progress dialog.
 */
package com.dornevia.whitebox;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dornevia.whitebox.components.Utils;
import com.dornevia.whitebox.core.WhiteBoxTimeZones;
import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.utilities.TagFormat;
import com.dornevia.whitebox.core.whitebox.CommandException;
import com.dornevia.whitebox.core.whitebox.DiscoveryHelper;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;

public class ConfigurationWizardActivityFragment extends Fragment {

    @Bind(R.id.foundContainer)
    ScrollView foundContainer;
    @Bind(R.id.searchContainer)
    ScrollView searchContainer;
    @Bind(R.id.tvDiscoveredMessage)
    TextView tvDiscoveredMessage;
    @Bind(R.id.sTimeZones)
    Spinner sTimeZones;
    @Bind(R.id.wbConfigurationWizardText)
    TextView wbConfigurationWizardText;
    @Bind(R.id.wbName)
    TextView wbName;
    @Bind(R.id.wbDescription)
    TextView wbDescription;
    @Bind(R.id.whitebox_name_label)
    TextView whitebox_name_label;

	/**
	 * Set true only when discovery finds a box that is not yet in the system; startDiscoveryTask
	 * and updateUi both branch on it.
	 */
	private boolean discovered = false;
	/**
	 * The box created from a successful discovery; updateUi reads its serial for the discovered
	 * message.
	 */
	private WhiteBox whiteBox;
	/**
	 * Kept so that onPause can cancel a running search.
	 */
	private WhiteBoxDiscoverTask whiteBoxDiscoverTask;

    public ConfigurationWizardActivityFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_configuration_wizard, container, false);
        // Turns on Butter Knife's debug logging of bindings.
        ButterKnife.setDebug(true);
        ButterKnife.bind(this, rootView);
        Utils.replaceOEMString(getActivity(), wbConfigurationWizardText);
        DbSettings settings = new DbSettings(getActivity());
        // Opening the wizard always turns demo mode off, so a later demo choice starts from a
        // known state.
        settings.setDemoMode(false);
        // Replaces the literal token "box_name" inside the label text with the configured box name
        // string.
        whitebox_name_label.setText(getString(R.string.wizard_box_name)
                .replace("box_name",getString(R.string.box_name)));
		// Shows the search panel at first, since discovered is still false here.
		updateUi();
        return rootView;
    }

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen mid-search stops the background discovery; a cancelled AsyncTask does
		// not run onPostExecute.
		destroyDiscoveryTask();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts the search each time the screen returns, unless a box was already found.
		startDiscoveryTask();
	}

	private void startDiscoveryTask() {
		// Skipped once discovered is true, so resuming after a successful find neither searches
		// again nor replaces whiteBox.
		if (!discovered) {
			whiteBoxDiscoverTask = new WhiteBoxDiscoverTask();
			whiteBoxDiscoverTask.execute();
		}
	}

	private void destroyDiscoveryTask() {
		// cancel(true) also interrupts the worker thread; the null check covers a pause before any
		// search was started.
		if (whiteBoxDiscoverTask != null && !whiteBoxDiscoverTask.isCancelled()) {
			whiteBoxDiscoverTask.cancel(true);
		}
	}

	/**
	 * Toggles the two panels according to discovered; in the found state it also fills the texts
	 * and starts a ReadTimeZoneTask, so each call in that state triggers a new time zone read.
	 */
	private void updateUi() {
		if (discovered) {
			searchContainer.setVisibility(View.GONE);
			foundContainer.setVisibility(View.VISIBLE);
			// The message shows the serial of the box just discovered, while the description field
			// below is prefilled with the active box's serial.
			tvDiscoveredMessage.setText(TagFormat.from(getString(R.string.conf_wb_discovered)).with("serial", whiteBox.getSerial()).format());
			// The suggested name is a format string whose argument is the current number of boxes
			// in WhiteBoxSystem; for example, a count of 2 fills the placeholder with 2.
			wbName.setText(String.format(getString(R.string.white_box_sugested_name), WhiteBoxSystem.getInstance(getActivity()).getCount()));
			wbDescription.setText(WhiteBoxSystem.getInstance(getActivity()).getActive().getSerial());
			new ReadTimeZoneTask().execute();
		} else {
			searchContainer.setVisibility(View.VISIBLE);
			foundContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the spinner with the fixed zone list and preselects the entry equal to the zone read
	 * from the box.
	 */
	private void updateSpinner(String currentTimeZone) {
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
				WhiteBoxTimeZones.TIME_ZONES);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sTimeZones.setAdapter(spinnerArrayAdapter);
		int selection = -1;
		// Linear search for an exact string match; the first match wins, and selection stays -1
		// when the box reports a zone that is not in the list.
		for (int i = 0; i < WhiteBoxTimeZones.TIME_ZONES.length; i++) {
			if (currentTimeZone.equals(WhiteBoxTimeZones.TIME_ZONES[i])) {
				selection = i;
				break;
			}
		}
		sTimeZones.setSelection(selection);
	}

    @OnClick(R.id.demoMode)
	void demoMode() {
		enableDemoModeUi(true);
	}

	public void enableDemoModeUi(boolean enable) {
		// The search is cancelled first so that a late discovery result cannot switch panels while
		// the demo setup runs.
		destroyDiscoveryTask();
		new EnableDemoModeTask().execute(enable);
	}

    @OnClick(R.id.close)
	void close() {
		// Passes the spinner's selected zone as text; the task itself reads the name and
		// description on the UI thread.
		new FinalizeTask().execute(sTimeZones.getSelectedItem().toString());
	}

	private class WhiteBoxDiscoverTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Result codes returned by doInBackground and switched on in onPostExecute; they are
		 * compile-time constants, which lets them serve as case labels.
		 */
		private final int RES_OK = 0;
		private final int RES_ALREADY_EXISTS = 1;
		private final int RES_FAILED = 2;
		private DiscoveryHelper discoveryHelper;

		@Override
		protected void onPreExecute() {
			// Resets the state on the UI thread before the search starts, so the search panel
			// shows while discovery runs.
			discovered = false;
			updateUi();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				discoveryHelper = new DiscoveryHelper();
				// A non-null discover result means a box answered; discovery is then stopped and
				// the box's identity is checked against those already registered. A null result or
				// any exception yields RES_FAILED.
				if ( discoveryHelper.discover() != null ) {
					discoveryHelper.stopDiscover();
					return WhiteBoxSystem.getInstance(getActivity()).contains(discoveryHelper.getItem().getIdentity()) ? RES_ALREADY_EXISTS : RES_OK;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return RES_FAILED;
		}

		@Override
		protected void onPostExecute(Integer result) {
			switch (result) {
				case RES_OK: {
					// Only a box that is not yet registered is created here, with data updates
					// turned on before the panels switch to the found state.
					whiteBox = WhiteBox.createNewWhiteBox(getActivity(), discoveryHelper.getItem());
					whiteBox.getManager().setUpdateDataEnabled(true);
					discovered = true;
					updateUi();
					break;
				}
				case RES_ALREADY_EXISTS: {
					// A box already in the system is not configured again; the only button closes
					// the wizard activity.
					new AlertDialog.Builder(getActivity())
							.setMessage("La WhiteBox è già presente nel tuo sistema.")
							.setCancelable(false)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									getActivity().finish();
								}
							})
							.show();
					break;
				}
				case RES_FAILED: {
					// No box was found, so the search panel stays shown and no new search starts
					// until the next onResume.
					discovered = false;
					updateUi();
					break;
				}
			}
		}
	}

	/**
	 * Reads the active box's info, including its time zone, retrying for up to a minute, then
	 * either preselects the zone or asks whether to retry.
	 */
	private class ReadTimeZoneTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog progressDialog;
		private WhiteBox whiteBox;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getActivity().getString(R.string.checking_whitebox_configuration));
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				whiteBox = WhiteBoxSystem.getInstance(getActivity()).getActive();
				boolean updated = false;
				long startTick = System.currentTimeMillis();
				// Retries until updateWhiteBoxInfo reports success or 60000 ms have passed since
				// startTick. A CommandException triggers a reconnect and a 2000 ms pause before
				// the next try, while any other exception ends the task with false.
				do {
					try {
						updated = whiteBox.getEnvironment().updateWhiteBoxInfo(true);
						// A CommandException from this call does not reset updated, so once the
						// info read has succeeded the loop still exits at its condition.
						whiteBox.getEnvironment().update(true);
					} catch (CommandException e) {
						whiteBox.getManager().updateConnection();
						Thread.sleep(2000);
					}
				} while (updated == false && System.currentTimeMillis() - startTick < 60000);
				return updated;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			if (result) {
				// Uses the time zone id just read from the box to preselect the spinner.
				updateSpinner(whiteBox.getEnvironment().getWhiteBoxInfo().getTimeZoneId());
			} else {
				new AlertDialog.Builder(getActivity())
						.setMessage(R.string.dialog_command_error_retry)
						.setCancelable(false)
						.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// Yes starts a fresh task, because an AsyncTask instance can run
								// only once; No closes the wizard.
								new ReadTimeZoneTask().execute();
							}
						})
						.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        })
						.show();
			}
		}
	}

	/**
	 * Stores the demo flag, refreshes WhiteBoxSystem and starts updates on the active box, then
	 * always opens the device list; failures are only printed.
	 */
	private class EnableDemoModeTask extends AsyncTask<Boolean, Void, Boolean> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getActivity().getString(R.string.dialog_performing_operation));
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Boolean... value) {
			try  {
				new DbSettings(getActivity()).setDemoMode(value[0]);
				WhiteBoxSystem.getInstance(getActivity()).update(getActivity().getApplicationContext());
				WhiteBoxSystem.getInstance(getActivity()).getActive().getManager().startUpdate();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The result is not used; onPostExecute navigates regardless of it.
			return null;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			progressDialog.dismiss();
            startActivity(new Intent(getActivity(), DevicesListActivity.class));
			getActivity().finish();
		}
	}

	/**
	 * Pushes name, description and time zone to the active box, retrying on CommandException for
	 * up to a minute, then opens the device list or offers a retry.
	 */
	private class FinalizeTask extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog progressDialog;
		private WhiteBox whiteBox;
		private String timeZone;
		private String name;
		private String description;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getActivity().getString(R.string.checking_whitebox_configuration));
			progressDialog.show();
			// The field text is read here on the UI thread because doInBackground runs on a worker
			// thread and must not touch views.
			name = wbName.getEditableText().toString();
			description = wbDescription.getEditableText().toString();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			timeZone = params[0];
			try {
				whiteBox = WhiteBoxSystem.getInstance(getActivity()).getActive();
				boolean res = false;
				long startTick = System.currentTimeMillis();
				// Repeats the whole sequence without a pause whenever one of the calls throws
				// CommandException, so earlier setters run again; res becomes true only after
				// every step and the profile broadcast have succeeded.
				do {
					try {
						whiteBox.setName(name);
						whiteBox.setDescription(description);
						whiteBox.setTimeZone(timeZone);
						whiteBox.getSettings().set("wb_time_zone", timeZone);
						WhiteBoxSystem.sendProfileChangedBroadcast(getActivity());
						res = true;
					} catch (CommandException e) {
					}
				} while (!res && System.currentTimeMillis() - startTick < 60000);
				return res;
			} catch (Exception e) {
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			if (result == true) {
                startActivity(new Intent(getActivity(), DevicesListActivity.class));
                getActivity().finish();
			} else {
				new AlertDialog.Builder(getActivity())
						.setMessage(R.string.dialog_command_error_retry)
						.setCancelable(false)
						.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// The retry reuses the zone saved from the failed run, while the
								// new task's onPreExecute reads name and description from the
								// fields again.
								new FinalizeTask().execute(timeZone);
							}
						})
						.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
								// Declining the retry still moves on to the device list, unlike
								// ReadTimeZoneTask, where No closes the wizard.
								startActivity(new Intent(getActivity(), DevicesListActivity.class));
								getActivity().finish();
							}
                        })
						.show();
			}
		}
	}

}
