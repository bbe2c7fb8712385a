/*
 * Callback with one no-argument method, signalling a selection edit.
 */
package com.dornevia.whitebox;

public interface OnSelectionEditListener {
    void onSelectionEdit();
}
