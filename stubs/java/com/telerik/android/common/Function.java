// Stand-in for the Telerik chart library (not served by any registry): only what the app calls.
package com.telerik.android.common;

/**
 * A one-argument function: data point bindings and axis label converters.
 */
public interface Function<T, R> {
    R apply(T argument);
}
