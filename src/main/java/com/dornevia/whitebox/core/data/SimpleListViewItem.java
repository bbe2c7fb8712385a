package com.dornevia.whitebox.core.data;

/**
 * A label shown in a list and the tag it stands for
 */
public class SimpleListViewItem {

    private final String label;
    private final String tag;

    public SimpleListViewItem(String label, String tag) {
        this.label = label;
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        return label;
    }
}
