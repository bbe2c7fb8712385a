/*
 * Turns a device's JSON data log into rows and writes them to a per-device SQLite table. parseJson
 * must run first. It fills the column list from the log's format section and one value list per
 * sample, leaving out any column named "sysmod" so that names and values stay aligned. storeToDb
 * then replaces one UTC day of the node's rows with those samples inside a single transaction.
 */
package com.dornevia.whitebox.core.devices.device;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceData {
    private final static String JSON_DATALOG = "datalog";
    private final static String JSON_FORMAT = "format";
    private final static String JSON_SAMPLE = "sample";

    private final static String FIELD_NID = "nid";

    /**
     * A table name cannot be a bound parameter, so callers substitute it into the brackets; nid
     * and the utc range are bound.
     */
    private final static String COMMAND_DELETE = "DELETE FROM [{table_name}] WHERE nid = ? AND [utc] BETWEEN ? AND ?;";

    private ArrayList<String> columnNames = new ArrayList<>();
    private ArrayList<ArrayList<String>> data = new ArrayList<>();

    public void addColumn(String name) {

    }

    /**
     * Expects {"datalog":{"format":[{"name":...}],"sample":[[...]]}}. Any failure, such as a
     * missing key or a sample row shorter than the format, is printed and leaves the lists filled
     * only up to that point.
     */
    public void parseJson(String jsonData) {
        try {
            JSONObject object = new JSONObject(jsonData);
            JSONArray jsonFormat = object.getJSONObject(JSON_DATALOG).getJSONArray(JSON_FORMAT);
            columnNames.clear();
            for (int i = 0; i < jsonFormat.length(); i++) {
                if (!jsonFormat.getJSONObject(i).getString("name").equals("sysmod"))
                    columnNames.add(jsonFormat.getJSONObject(i).getString("name"));
            }

            JSONArray jsonSamples = object.getJSONObject(JSON_DATALOG).getJSONArray(JSON_SAMPLE);
            data.clear();
            for (int i = 0; i < jsonSamples.length(); i++) {
                ArrayList<String> sample = new ArrayList<>();
                // Values go by the format's positions, so the one under "sysmod" is skipped too.
                for (int j = 0; j < jsonFormat.length(); j++) {
                    if (!jsonFormat.getJSONObject(j).getString("name").equals("sysmod"))
                        sample.add(jsonSamples.getJSONArray(i).getString(j));
                }
                data.add(sample);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the UTC day containing currentUtc only when samples exist, so an empty parse keeps
     * the stored rows. If any step throws, setTransactionSuccessful is skipped and endTransaction
     * rolls everything back.
     */
    public void storeToDb(SQLiteDatabase db, String nodeId, long currentUtc, String tableName, String whiteBoxSerial) {
        long[] utc = DeviceDataHelper.getUtcDaySpan(currentUtc);
        try {
            db.beginTransaction();

            if (data.size() > 0) {
                String sql = COMMAND_DELETE.replace("{table_name}", tableName);
                db.execSQL(sql, new String[]{nodeId, String.valueOf(utc[0]), String.valueOf(utc[1])});
            }

            for (ArrayList<String> values : data) {
                ContentValues cv = new ContentValues();
                cv.put(FIELD_NID, nodeId);
                // Each sample has as many values as columnNames, because parseJson skips the same
                // positions in both.
                for (int i = 0; i < values.size(); i++) {
                    cv.put(columnNames.get(i), values.get(i));
                }
                cv.put("wbserial", whiteBoxSerial);
                db.insert(tableName, null, cv);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }


}
