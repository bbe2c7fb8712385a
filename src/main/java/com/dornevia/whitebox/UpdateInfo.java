/*
 * Holds two flags, set once in the constructor: whether something was updated and whether an error
 * occurred.
 */
package com.dornevia.whitebox;

public class UpdateInfo {
    private boolean updated;
    private boolean error;

    boolean isUpdated(){return updated;}

    boolean hasError(){return error;}
    UpdateInfo(boolean updated, boolean error){
        this.updated = updated;
        this.error = error;
    }
}
