// Stand-in for the Telerik chart library (not served by any registry): only what the app calls.
package com.telerik.android.common;

import java.util.ArrayList;

/**
 * A list of chart parts (series, behaviours, stripe brushes). The chart reads it when it draws.
 */
public class ObservableCollection<E> extends ArrayList<E> {
}
