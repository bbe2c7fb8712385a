// Stand-in for the Telerik chart library (not served by any registry): only what the app calls.
package com.telerik.widget.chart.engine.databinding;

import com.telerik.android.common.Function;

/**
 * Reads one value (category or value) out of a data item through a function.
 */
public class GenericDataPointBinding<T, V> {
    private final Function<T, V> function;

    public GenericDataPointBinding(Function<T, V> function) {
        this.function = function;
    }

    public V getValue(T instance) {
        return function.apply(instance);
    }
}
