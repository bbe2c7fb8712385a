/*
 * Callback that receives a FirmwareUpdateResult through its single method, onCompleted.
 */
package com.dornevia.whitebox.core.whitebox;

public interface OnUpdateCompletedEventListener {

	public void onCompleted(FirmwareUpdateResult result);

}
