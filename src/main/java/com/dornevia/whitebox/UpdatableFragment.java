package com.dornevia.whitebox;

/**
 * Implemented by fragments whose data their host can refresh.
 */
public interface UpdatableFragment {
    /** Call it to update the fragment data when its changed from outside. */
    void updateFragmentData();
}
