/*
 * Defines four result constants with no fields or methods.
 */
package com.dornevia.whitebox;

public enum WhiteBoxResult {
    FAILED,
    SUCCESS,
    UNNECESSARY,
    HW_REBOOT_REQUEST
}
