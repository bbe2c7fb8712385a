package com.dornevia.whitebox.core.json;

import com.dornevia.whitebox.core.whitebox.InvalidObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON Object wrapper abstraction. Object which implements this interface represent JSON Object in Java.
 */
public interface IJSONObjectWrapper {
    /**
     * Parse a JSONObject
     * @param json JSONObject
     * @throws org.json.JSONException
     * @throws InvalidObject if parse fail
     */
    void parseJSONObject(JSONObject json) throws JSONException, InvalidObject;

	/**
	 * Parse a json string
	 * @param json json string
	 * @throws JSONException
	 * @throws InvalidObject if parse fail
	 */
	void parseJson(String json) throws JSONException, InvalidObject;
}
