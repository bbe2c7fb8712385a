package com.dornevia.whitebox.core.json;

import com.dornevia.whitebox.core.whitebox.WhiteBox;

/**
 * WhiteBox Entity abstraction to identify a java object that represent an entity of white box. This interface add a
 * method to retrieve objects data starting from the WhiteBox.
 */
public interface IWhiteBoxEntity {
    /**
     * Retrieve object data from a WhiteBox
     * @param whiteBox Source WhiteBox
     */
    void getFromWhiteBox(WhiteBox whiteBox);
}
