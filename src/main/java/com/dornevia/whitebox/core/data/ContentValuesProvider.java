/*
 * Declares the parsing step that turns one raw text record into Android ContentValues, with each
 * subclass defining the format it reads.
 */
package com.dornevia.whitebox.core.data;

import android.content.ContentValues;

public abstract class ContentValuesProvider {

    public abstract ContentValues parseString(String rawData);

}
