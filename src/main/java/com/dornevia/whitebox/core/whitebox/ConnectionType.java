/*
 * The kinds of connection a box can have, including none.
 */
package com.dornevia.whitebox.core.whitebox;

public enum ConnectionType {
    NONE,
    LOCAL,
    REMOTE,
    EMULATED
}
