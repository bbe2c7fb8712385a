/*
 * Screen for pairing a new thermostat: the user types a label and taps start, which runs
 * AddThermostatTask off the UI thread. The task asks the active WhiteBox environment to add a
 * device, checks that it is a Thermostat, clears its stored data, then retries labeling and
 * initialization for about 20 seconds. The resulting DeviceAddResult decides what onPostExecute
 * does: PARTIAL_OK hands the device to DeleteNewDeviceTask, and any other result shows a message
 * dialog. The progress dialog opened in onPreExecute is dismissed on whichever path finishes.
 */
package com.dornevia.whitebox.core.devices.thermostat.ui;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;
import android.widget.Button;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.BaseActivity;
import com.dornevia.whitebox.core.data.DbSettings;
import com.dornevia.whitebox.core.devices.device.Device;
import com.dornevia.whitebox.core.devices.thermostat.Thermostat;
import com.dornevia.whitebox.core.devices.thermostat.ThermostatDataHelper;
import com.dornevia.whitebox.core.whitebox.CommandException;
import com.dornevia.whitebox.core.whitebox.DeviceAddHelper;
import com.dornevia.whitebox.core.whitebox.DeviceAddHelper.DeviceAddResult;
import com.dornevia.whitebox.core.whitebox.InvalidDevice;
import com.dornevia.whitebox.core.whitebox.NoDeviceFoundException;
import com.dornevia.whitebox.core.whitebox.WhiteBox;
import com.dornevia.whitebox.core.whitebox.WhiteBoxSystem;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.concurrent.TimeoutException;

public class AddThermostatActivity extends BaseActivity {

	private DbSettings settings;
	
	/**
	 * Localized thermostat name, substituted into the result messages that DeviceAddHelper builds.
	 */
	private String deviceTypeName;
	
	@Bind(R.id.start) Button start;
	@Bind(R.id.label) MaterialEditText label;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_th_add_thermostat);

		ButterKnife.bind(this);
		
		initUi();

		resetActionBar(true);

		settings = new DbSettings(getApplicationContext());
		
		deviceTypeName = getString(R.string.thermostat_label);
		// The hint template's {device} placeholder is replaced with the thermostat name.
		label.setHint(getString(R.string.device_label_hint).replace("{device}", getString(R.string.thermostat_label)));

		// Keeps the soft keyboard hidden when the screen opens, even though the label field is on
		// screen.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
	
	@OnClick(R.id.start)
	void start() {
		// The label is read on the UI thread and passed as the task's single parameter; its
		// validation happens in doInBackground.
		new AddThermostatTask().execute(label.getEditableText().toString());
	}

	private class AddThermostatTask extends AsyncTask<String, Void, DeviceAddResult>{
		/**
		 * Captured in onPreExecute, so the task works against whichever box was active when start
		 * was tapped.
		 */
		private WhiteBox whiteBox;
		private String label;
		/**
		 * Kept on the task so onPostExecute can pass it to DeleteNewDeviceTask when setup only
		 * partly succeeds.
		 */
		private Device newDevice;

		@Override
		protected void onPreExecute() {
			showProgressDialog(R.string.thermostat_add_dialog_instruction);
			whiteBox = WhiteBoxSystem.getInstance(getApplicationContext()).getActive();
		}
		@Override
		protected DeviceAddResult doInBackground(String... params) {
			DeviceAddResult result = null;
			label = params[0];
			
			// Rejects null, empty and whitespace-only labels: for example "  " gives BAD_LABEL
			// without contacting the box.
			if (label != null && !label.isEmpty() && !label.trim().isEmpty()) {
				try {
					// Each failure of the add command maps to its own result and returns before
					// any local data is touched.
					newDevice = whiteBox.getEnvironment().addDevice();
				} catch (CommandException e) {
					return DeviceAddResult.COMMAND_ERROR;
				} catch (TimeoutException e) {
					return DeviceAddResult.TIMEOUT;
				} catch (NoDeviceFoundException e) {
					return DeviceAddResult.NO_DEVICE_FOUND;
				} catch (InvalidDevice e) {
					return DeviceAddResult.INVALID_DEVICE;
				}
				
				try {
					// A null device or one of any other class yields UNEXPECTED_DEVICE.
					if (newDevice != null && newDevice instanceof Thermostat) {
						Thermostat thermostat = (Thermostat) newDevice;
						ThermostatDataHelper dataHelper = new ThermostatDataHelper(getApplicationContext(), thermostat, whiteBox.getSerial());
						// Clears data stored for this thermostat under this box's serial before
						// setup begins.
						dataHelper.removeData();
						long firstAttemptMs = System.currentTimeMillis();
						boolean finished = false;
						// Waits 3 s before the first setup attempt; an interrupt during this pause
						// gives INTERRUPTED.
						Thread.sleep(3000);
						// Retry the initial configuration until it succeeds or 20 seconds have passed
						while (!finished) {
							try {
								thermostat.setLabel(label);								
								thermostat.initializeAfterBinding(getActivityThis(), null);
								finished = true;
								result = DeviceAddResult.OK;
							} catch (CommandException e) {
								// Elapsed time counts from before the 3 s pause, which leaves
								// about 17 s for retries. A CommandException at 20001 ms returns
								// PARTIAL_OK, while an earlier failure loops back at once with no
								// delay.
								if (System.currentTimeMillis() - firstAttemptMs > 20000) {
									return DeviceAddResult.PARTIAL_OK;
								}
							}
						}
					} else {
						result = DeviceAddResult.UNEXPECTED_DEVICE;
					}

				} catch (InterruptedException e) {
					result = DeviceAddResult.INTERRUPTED;
				}
			} else {
				result = DeviceAddResult.BAD_LABEL;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(final DeviceAddResult result) {
			// PARTIAL_OK means the device was added but not configured, so it is removed, and the
			// progress dialog stays up until that deletion finishes.
			if(result == DeviceAddResult.PARTIAL_OK){
				new DeleteNewDeviceTask().execute(newDevice);
			} else {
				dismissProgressDialog();
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivityThis());
				builder.setMessage(DeviceAddHelper.getResultMessage(getActivityThis(), result, deviceTypeName))
					.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only full success closes the screen on OK; after any other
								// result the user stays on the screen and can try again.
								if (result == DeviceAddResult.OK) {
									finish();
								}
							}
						}).show();
			}
		}
		
	}
	private class DeleteNewDeviceTask extends AsyncTask<Device, Void, Boolean>{
		@Override
		protected Boolean doInBackground(Device... params) {
			// Any exception during removal is caught and leaves false, but onPostExecute shows the
			// same error message whatever the outcome.
			Boolean removed = false;
			try {
				params[0].remove();
				removed = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return removed;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			dismissProgressDialog();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivityThis());
			// The {box_name} placeholder in the error text is replaced with the box name string.
			builder.setMessage(getString(R.string.device_add_command_error).replace("{box_name}", getString(R.string.box_name))).setPositiveButton(R.string.dialog_ok, null).show();

		}
		
	}
}
