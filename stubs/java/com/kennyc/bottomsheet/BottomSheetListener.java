// Stand-in for com.kennyc.bottomsheet.BottomSheetListener of the Kennyc BottomSheet library, which
// is not served by Maven Central. Written from the app's callers: only what they use.
package com.kennyc.bottomsheet;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.view.MenuItem;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Events of a BottomSheet.
 */
public interface BottomSheetListener {

    /** Closed by the user (back, tap outside, swipe) or by dismiss(). */
    int DISMISS_EVENT_MANUAL = 0;
    /** Closed because an item was selected. */
    int DISMISS_EVENT_ITEM_SELECTED = 1;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DISMISS_EVENT_MANUAL, DISMISS_EVENT_ITEM_SELECTED})
    @interface DismissEvent {
    }

    void onSheetShown(@NonNull BottomSheet bottomSheet);

    void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem);

    void onSheetDismissed(@NonNull BottomSheet bottomSheet, @DismissEvent int dismissEvent);
}
