/*
 * Outcome passed to the update listener: update done, failed, or not needed.
 */
package com.dornevia.whitebox.core.whitebox;

public enum FirmwareUpdateResult {
    DONE,
    FAILED,
    UNNECESSARY
}
