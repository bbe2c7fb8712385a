/*
 * Keeps app settings as key/value rows in one SQLite database, with a nullable wbserial column so
 * several boxes can share one table while global keys stay null. A lazily built singleton opens
 * the database: onCreate builds the settings table and a demo_settings copy, and onUpgrade
 * migrates older schemas step by step. Reads and writes go to settings or demo_settings depending
 * on app_demo_mode, which is read from settings itself. Other methods copy the settings out to
 * files and bulk-load demo sample rows from a zipped asset into a table the caller describes.
 */
package com.dornevia.whitebox.core.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import com.dornevia.whitebox.R;
import com.dornevia.whitebox.core.utilities.DecompressFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * This Class maintain the settings taken from the WhiteBox
 * - wb_local_url : WB local IP to connect
 * - wb_serial: WhiteBox Serial Number
 * - etc
 *
 * allow multi WhiteBox connection saving all info for each of them keeping it
 * in different rows
 *
 *
 * DB structure: DB Table settings : settings -
 * wbserial|setting_key|setting_value
 *
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	/**
	 * File name handed to SQLiteOpenHelper; backupDatabase uses it too, to find the database file
	 * on disk.
	 */
	private static final String DATABASE_NAME = "WHITEBOX";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion, so
	 * a new migration block must test oldVersion against the new number.
	 */
	private static final int DATABASE_VERSION = 56;
	private static final String SETTINGS_TABLE = "settings";
	private static final String DEMO_SETTINGS_TABLE = "demo_settings";
	private static final String SETTINGS_CREATE = "CREATE TABLE [@settings_table] (" + "[wbserial]         VARCHAR(50)    "
			+ "      NULL, " + "[setting_key]      VARCHAR(50)      NOT NULL, " + "[setting_value]    VARCHAR(100)     NOT NULL);";

	/**
	 * Matches on the key alone, so when several boxes store the same key, the first row SQLite
	 * returns wins, whichever box it belongs to.
	 */
	private static final String SETTINGS_SELECT = "SELECT setting_value FROM [@settings_table] WHERE setting_key = ?;";

	private static final String ALL_SETTINGS_SELECT = "SELECT * FROM [@settings_table];";

	private static final String ALL_WB_SETTINGS_SELECT = "SELECT * FROM [@settings_table] WHERE wbserial=?;";

	private static final String WB_SETTINGS_SELECT = "SELECT setting_value FROM [@settings_table] WHERE setting_key = ? AND wbserial = ?;";

	/**
	 * Application context kept statically and set once by getInstance; onCreate and onUpgrade read
	 * it to build the demo box names from string resources.
	 */
	private static Context context;

	private static final String SETTINGS_DELETE = "DELETE FROM [@settings_table] WHERE setting_key = ?;";
	public static final int DEMO_DATA_VERSION = 14;

	private static DataBaseHelper sInstance;

	/**
	 * Only the first caller's context is used; later calls return the same instance whatever
	 * context they pass. Being synchronized stops two threads from each building a helper.
	 */
	public static synchronized DataBaseHelper getInstance(Context context) {
		if (sInstance == null) {
			// Keeping the application context instead of the caller's stops a short-lived caller
			// such as an Activity from being held for the life of the process.
			DataBaseHelper.context = context.getApplicationContext();
			sInstance = new DataBaseHelper(DataBaseHelper.context);
		}
		return sInstance;
	}

	private DataBaseHelper(Context context) {
		// Nothing is opened here: SQLiteOpenHelper runs onCreate or onUpgrade on the first
		// getReadableDatabase or getWritableDatabase call.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A fresh install gets the current schema directly, and none of the upgrade blocks run.
		db.execSQL(SETTINGS_CREATE.replace("@settings_table", SETTINGS_TABLE));
		// Relies on the static context, which getInstance sets before it calls the constructor.
		createDemoEnvironment(context, db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each block runs when oldVersion is below its threshold, so a very old install runs all
		// of them in ascending order. An exception that escapes a block is thrown on, so
		// SQLiteOpenHelper rolls the upgrade back and keeps the stored version.
		try {
			if (oldVersion < 30) {
				db.execSQL("DROP TABLE IF EXISTS [smart_plugs]");
			}
			if (oldVersion < 34) {
				// Removes exact duplicate samples and keeps only the lowest rowid of each
				// identical group.
				// A table that was never created (or was dropped above) has nothing to remove.
				String query = "DELETE FROM [thermostats] " + "WHERE rowid NOT IN (" + "SELECT MIN(rowid) " + "FROM [thermostats] "
						+ "GROUP BY nid, utc, online, localtemp, stptemp, thermact)";
				// Example: three identical rows with rowids 4, 7 and 9 give MIN(rowid) 4, so 7 and
				// 9 are deleted. Each DELETE has its own try, so a failure on one table does not
				// stop the other or the upgrade.
				try {
					db.execSQL(query);
				} catch (Exception e) {
					e.printStackTrace();
				}
				query = "DELETE FROM [smart_plugs] " + "WHERE rowid NOT IN (" + "SELECT MIN(rowid) " + "FROM [smart_plugs] "
						+ "GROUP BY nid, utc, online, switch_state, energy, energy_delta, power)";
				try {
					db.execSQL(query);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Runs only when the stored schema predates per-box rows. Every existing row is first
			// tagged with the current serial, and then the global keys are reset to null. The
			// order matters: reversing the two steps would tag the global keys as well. With no
			// wb_serial row (no box stored), every row stays global.
			if (oldVersion < 47) {
				// Stays null when no wb_serial row exists, and the UPDATE below then writes SQL
				// NULL into every row.
				String serial = null;
				Cursor c = null;
				try {

					/**
					 * 1 Read current WB Serial from the settings.
					 */
					c = db.rawQuery("SELECT value FROM " + SETTINGS_TABLE + " WHERE [key]='wb_serial'", new String[] {});
					// An empty result makes moveToFirst return false; with several wb_serial rows
					// only the first is used.
					if (c.moveToFirst()) {
						serial = c.getString(0);
					}

					/**
					 * 2 Add "wbserial" column to the SETTINGS table
					 */
					db.execSQL("ALTER TABLE " + SETTINGS_TABLE + " ADD COLUMN wbserial VARCHAR(20) NULL");
					// Tags every row, global keys included; the statements below then reset the
					// known global keys to null.
					db.execSQL("UPDATE " + SETTINGS_TABLE + " SET wbserial=?", new Object[] { serial });

					// 2.1 Detach the global keys from the WB Serial
					db.execSQL("UPDATE " + SETTINGS_TABLE + " SET wbserial=null WHERE [key]='app_demo_mode'");
					db.execSQL("UPDATE " + SETTINGS_TABLE + " SET wbserial=null WHERE [key]='wb_application_id'");
					db.execSQL("UPDATE " + SETTINGS_TABLE + " SET wbserial=null WHERE [key]='app_demo_data_imported_version'");
					db.execSQL("UPDATE " + SETTINGS_TABLE + " SET wbserial=null WHERE [key]='wb_user_full_name'");
					db.execSQL("UPDATE " + SETTINGS_TABLE + " SET wbserial=null WHERE [key]='wb_user_email'");
					db.execSQL("UPDATE " + SETTINGS_TABLE + " SET wbserial=null WHERE [key]='wb_user_password'");
					db.execSQL("UPDATE " + SETTINGS_TABLE + " SET wbserial=null WHERE [key]='wb_mqtt_password'");
					db.execSQL("UPDATE " + SETTINGS_TABLE + " SET wbserial=null WHERE [key]='wb_mqtt_association_key'");

					/**
					 * 3 THERMOSTATS
					 */

					// 3.1 Create new table
					String query = ("CREATE TABLE IF NOT EXISTS [thermostats] (" + "[nid]        VARCHAR(50)             NOT NULL, "
							+ "[utc]        INTEGER                 NOT NULL, " + "[online]     INTEGER                 NOT NULL, "
							+ "[localtemp]  REAL                    NULL, " + "[stptemp]    REAL                    NULL, "
							+ "[thermact]   INTEGER                 NULL," + "[sysmod]     INTEGER                 NULL,"
							+ "[wbserial]   VARCHAR(20)             NULL);").replace("thermostats", "thermostats_2");
					// Each device table is rebuilt the same way: create the *_2 table, copy rows,
					// tag them with the serial, drop the old table and rename. If a step throws,
					// for example because the old table never existed, the catch drops the partly
					// built *_2 table so the following blocks and any later upgrade start without
					// it.
					try {
						db.execSQL(query);
						// 3.2 Copy all value from the old table
						query = "INSERT INTO thermostats_2 (nid, utc, online, localtemp, stptemp, thermact)"
								+ "SELECT nid, utc, online, localtemp, stptemp, thermact FROM thermostats";
						// The copied rows get NULL for sysmod and wbserial, because neither is in
						// the column list; wbserial is filled by the next statement.
						db.execSQL(query);
						// 3.3 Init WB Serial for the recived values
						db.execSQL("UPDATE thermostats_2 SET wbserial=?", new Object[] { serial });
						// 3.4 Delete old table
						db.execSQL("DROP TABLE thermostats");
						// 3.5 Rename new table
						db.execSQL("ALTER TABLE thermostats_2 RENAME TO thermostats");

					} catch (Exception e) {
						e.printStackTrace();
						// A failure of this cleanup drop is ignored, so it cannot abort the
						// remaining tables.
						try {
							db.execSQL("DROP TABLE thermostats_2");
						} catch (Exception ee) {
						}
					}

					/**
					 * 4 PLUGS
					 */

					// 4.1 Create new table
					query = ("CREATE TABLE IF NOT EXISTS [smart_plugs] (" + "[nid]            VARCHAR(50)             NOT NULL, "
							+ "[utc]            INTEGER                 NOT NULL, " + "[online]         INTEGER                 NOT NULL, "
							+ "[switch_state]   INTEGER                 NULL, " + "[energy]         INTEGER                 NULL, "
							+ "[energy_delta]   INTEGER                 NULL, " + "[power]          INTEGER                 NULL, "
							+ "[wbserial]       VARCHAR(20)             NULL);").replace("smart_plugs", "smart_plugs_2");
					// Same rebuild as the thermostats table, with the plug columns.
					try {
						db.execSQL(query);
						// 4.2 Copy all value from the old table
						query = "INSERT INTO smart_plugs_2 (nid, utc, online, switch_state, energy, energy_delta, power)"
								+ "SELECT nid, utc, online, switch_state, energy, energy_delta, power FROM smart_plugs";
						db.execSQL(query);
						// 4.3 Init WB Serial for the recived values
						db.execSQL("UPDATE smart_plugs_2 SET wbserial=?", new Object[] { serial });
						// 4.4 Delete old table
						db.execSQL("DROP TABLE smart_plugs");
						// 4.5 Rename new table
						db.execSQL("ALTER TABLE smart_plugs_2 RENAME TO smart_plugs");

					} catch (Exception e) {
						e.printStackTrace();
						try {
							db.execSQL("DROP TABLE smart_plugs_2");
						} catch (Exception ee) {
						}
					}

					/**
					 * 5 METERS
					 */

					// 5.1 Create new table
					query = ("CREATE TABLE IF NOT EXISTS [smart_meters] (" + "[nid]            VARCHAR(50)     NOT NULL, "
							+ "[utc]            INTEGER         NOT NULL, " + "[online]         INTEGER         NOT NULL, "
							+ "[energy]         INTEGER         NULL, " + "[energy_delta]   INTEGER         NULL, "
							+ "[power]          INTEGER         NULL, " + "[wbserial]       INTEGER         NULL );")
							.replace("smart_meters", "smart_meters_2");
					// Same rebuild for meters; here wbserial is declared INTEGER, and SQLite still
					// stores the text serial because of its type affinity rules.
					try {
						db.execSQL(query);
						// 5.2 Copy all value from the old table
						query = "INSERT INTO smart_meters_2 (nid, utc, online, energy, energy_delta, power)"
								+ "SELECT nid, utc, online, energy, energy_delta, power FROM smart_meters";
						db.execSQL(query);
						// 5.3 Init WB Serial for the recived values
						db.execSQL("UPDATE smart_meters_2 SET wbserial=?", new Object[] { serial });
						// 5.4 Delete old table
						db.execSQL("DROP TABLE smart_meters");
						// 5.5 Rename new table
						db.execSQL("ALTER TABLE smart_meters_2 RENAME TO smart_meters");

					} catch (Exception e) {
						e.printStackTrace();
						try {
							db.execSQL("DROP TABLE smart_meters_2");
						} catch (Exception ee) {
						}
					}

					/**
					 * 6 REMOTE RELAYS
					 */

					// 6.1 Create new table
					query = ("CREATE TABLE IF NOT EXISTS [remote_relays] (" + "[nid]            VARCHAR(50)             NOT NULL, "
							+ "[utc]            INTEGER                 NOT NULL, " + "[online]         INTEGER                 NOT NULL, "
							+ "[switch_state]   INTEGER                 NULL, " + "[wbserial]       INTEGER                 NULL );")
							.replace("remote_relays", "remote_relays_2");
					// Same rebuild for relays, carrying only the switch state beyond the common
					// columns.
					try {
						db.execSQL(query);
						// 6.2 Copy all value from the old table
						query = "INSERT INTO remote_relays_2 (nid, utc, online, switch_state)"
								+ "SELECT nid, utc, online, switch_state FROM remote_relays";
						db.execSQL(query);
						// 6.3 Init WB Serial for the recived values
						db.execSQL("UPDATE remote_relays_2 SET wbserial=?", new Object[] { serial });
						// 6.4 Delete old table
						db.execSQL("DROP TABLE remote_relays");
						// 6.5 Rename new table
						db.execSQL("ALTER TABLE remote_relays_2 RENAME TO remote_relays");

					} catch (Exception e) {
						e.printStackTrace();
						try {
							db.execSQL("DROP TABLE remote_relays_2");
						} catch (Exception ee) {
						}
					}

				} catch (Exception e) {
					// Rethrown so the outer catch passes it on and SQLiteOpenHelper abandons the
					// upgrade; the finally block closes the cursor either way.
					throw e;
				} finally {
					if (c != null) {
						c.close();
					}
				}
			}

			// Rebuilds settings so the columns key and value become setting_key and setting_value.
			// The rebuilt table uses the current SETTINGS_CREATE schema, so later code can rely on
			// that column order.
			if (oldVersion < 50) {
				String serial = null;
				Cursor c = null;
				try {
					/**
					 * 1 Read current WB Serial from the settings.
					 */
					c = db.rawQuery("SELECT value FROM " + SETTINGS_TABLE + " WHERE [key]='wb_serial'", new String[] {});
					if (c.moveToFirst()) {
						serial = c.getString(0);
					}

					try {
						/**
						 * 2 Recreate SETTINGS table with new name "setting_key" and "setting_value"
						 */
						String query = SETTINGS_CREATE.replace("@settings_table", SETTINGS_TABLE + "_2");
						db.execSQL(query);
						// Naming the target columns makes the copy independent of the old column
						// order: key goes to setting_key, value to setting_value, and wbserial
						// stays as it is.
						query = "INSERT INTO settings_2 (setting_key, setting_value, wbserial)" + "SELECT [key], [value], [wbserial] FROM settings";
						db.execSQL(query);
						db.execSQL("DROP TABLE " + SETTINGS_TABLE);
						db.execSQL("ALTER TABLE settings_2 RENAME TO settings");
						db.execSQL("DROP INDEX IF EXISTS sqlite_autoindex_settings_1");
					} catch (Exception e) {
						e.printStackTrace();
						try {
							db.execSQL("DROP TABLE settings_2");
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

				} catch (Exception e) {
					throw e;
				} finally {
					if (c != null) {
						c.close();
					}
				}
			}
			// Deletes every row tagged with that serial and sets app_demo_mode to 'false' in the
			// main table, so an upgraded install starts outside demo mode.
			if (oldVersion < 51) {
				String query = "DELETE FROM [settings] " + "WHERE wbserial='WB-kkkkkkkkkk'";
				db.execSQL(query);
				db.execSQL("UPDATE [settings] SET setting_value='false' WHERE setting_key='app_demo_mode'");
			}
			// Installs older than 54 get a fresh demo_settings table; the drop at the start of
			// createDemoEnvironment makes it safe to run even if the table already exists.
			if (oldVersion < 54) {
				createDemoEnvironment(context, db);
			}

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Positional rows in the order wbserial, setting_key, setting_value. The first row has a null
	 * wbserial and so acts as a global key. The two demo boxes carry the same keys and differ in
	 * serial and local URL; their wb_name rows are added in createDemoEnvironment because the
	 * names come from resources.
	 */
	private static final String[] DEMO_SETTINGS_INSERT = {

		"INSERT INTO \"demo_settings\" VALUES(null, 'wb_application_id','AP-xxxxxxxxxx');",

		"INSERT INTO \"demo_settings\" VALUES('WB-0000000001', 'user_locator_current_distance','-1');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000001', 'wb_serial','WB-0000000001');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000001', 'wb_local_url','192.168.10.9');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000001', 'wb_association_key','wwwwwwww');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000001', 'wb_registration_wifi_bssid','ff:ff:ff:ff:ff:ff');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000001', 'wb_registration_wifi_ssid','\"Wi-Fi\"');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000001', 'wb_user_full_name','Demo User');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000001', 'wb_user_email','demo.user@mail.example');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000001', 'wb_user_password','xxxxx');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000001', 'wb_mqtt_password','yyyyyyyy');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000001', 'wb_mqtt_association_key','zzzzzzzz');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000001', 'wb_mqtt_broker_url','xxxxxx.xxxxxxx.xxx');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000001', 'wb_mqtt_broker_port','1883');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000001', 'wb_mqtt_channel','AP-xxxxxxxxxx.ssssssss');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000001', 'wb_mqtt_keep_alive','60');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000001', 'wb_mqtt_peer_channel','WB-kkkkkkkkkk.wwwwwwww');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000001', 'app_demo_mode','true');",

		"INSERT INTO \"demo_settings\" VALUES('WB-0000000002', 'user_locator_current_distance','-1');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000002', 'wb_serial','WB-0000000002');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000002', 'wb_local_url','192.168.10.8');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000002', 'wb_association_key','wwwwwwww');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000002', 'wb_registration_wifi_bssid','ff:ff:ff:ff:ff:ff');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000002', 'wb_registration_wifi_ssid','\"Wi-Fi\"');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000002', 'wb_user_full_name','Demo User');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000002', 'wb_user_email','demo.user@mail.example');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000002', 'wb_user_password','xxxxx');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000002', 'wb_mqtt_password','yyyyyyyy');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000002', 'wb_mqtt_association_key','zzzzzzzz');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000002', 'wb_mqtt_broker_url','xxxxxx.xxxxxxx.xxx');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000002', 'wb_mqtt_broker_port','1883');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000002', 'wb_mqtt_channel','AP-xxxxxxxxxx.ssssssss');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000002', 'wb_mqtt_keep_alive','60');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000002', 'wb_mqtt_peer_channel','WB-kkkkkkkkkk.wwwwwwww');",
		"INSERT INTO \"demo_settings\" VALUES('WB-0000000002', 'app_demo_mode','true');",

	};

	/**
	 * Drop-then-create lets onCreate and onUpgrade both call this. It writes through the db handed
	 * in, because calling getWritableDatabase inside onCreate or onUpgrade is rejected as a
	 * recursive open.
	 */
	private void createDemoEnvironment(Context context, SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + DEMO_SETTINGS_TABLE);

		db.execSQL(SETTINGS_CREATE.replace("@settings_table", DEMO_SETTINGS_TABLE));

		for (String sql : DEMO_SETTINGS_INSERT) {
			db.execSQL(sql);
		}

		// The name is the box_name resource plus a number, so a resource value "Box" gives "Box 1"
		// here and "Box 2" below.
		db.execSQL("INSERT INTO \"demo_settings\" VALUES('WB-0000000001', 'wb_name','" + context.getString(R.string.box_name) + " 1');");
		db.execSQL("INSERT INTO \"demo_settings\" VALUES('WB-0000000002', 'wb_name','" + context.getString(R.string.box_name) + " 2');");
	}

	/**
	 * True when sqlite_master holds any row whose tbl_name matches; this covers indexes and
	 * triggers on the table as well as the table itself. Any query error gives false.
	 */
	public boolean existsTable(String tableName) {
		Cursor c = null;
		try {
			c = getReadableDatabase().rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { tableName });
			if (c != null) {
				if (c.getCount() > 0) {
					return true;
				}
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return false;
	}

	/**
	 * Each call queries app_demo_mode from the main table, so a change of demo mode redirects
	 * every later read and write at once, at the cost of one extra query per call.
	 */
	private String getSettingsTableName() {
		if (isDemoMode()) {
			return DEMO_SETTINGS_TABLE;
		}
		return SETTINGS_TABLE;
	}

	/**
	 * Points the template at the active table; the overload below takes an explicit table instead.
	 */
	private String getSettingQuery(String query) {
		return query.replace("@settings_table", getSettingsTableName());
	}

	private String getSettingQuery(String query, String table) {
		return query.replace("@settings_table", table);
	}

	/**
	 * app_demo_mode is passed to setDemoMode rather than stored against a box, and writes for the
	 * two demo serials are dropped so the demo rows stay fixed. Otherwise the update matches both
	 * serial and key; when it touches zero rows, the key is added and a new row is inserted.
	 * Example: the first save of wb_local_url for a box inserts a row, and the second updates it.
	 * Every error, including the thrown "Insert failed", is swallowed, so callers cannot tell a
	 * write failed.
	 */
	public void saveWBSetting(String wbSerial, String setting, String value) {
		if (setting.equals("app_demo_mode")) {
			setDemoMode(Boolean.valueOf(value));
			return;
		} else if ("WB-0000000001".equals(wbSerial) || "WB-0000000002".equals(wbSerial)) {
			return;
		}

		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("wbserial", wbSerial);
			cv.put("setting_value", value);
			int rowsAffected = db.update(getSettingsTableName(), cv, "wbserial=? AND setting_key=?", new String[] { wbSerial, setting });
			if (rowsAffected == 0) {
				cv.put("setting_key", setting);
				long rowAffected = db.insert(getSettingsTableName(), null, cv);
				if (rowAffected == -1) {
					throw new Exception("Insert failed");
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The update matches setting_key alone, so one call overwrites that key in every row holding
	 * it, for every box. When none exists, the inserted row has a null wbserial and so becomes a
	 * global key.
	 */
	void saveSetting(String setting, String value) {
		if (setting.equals("app_demo_mode")) {
			setDemoMode(Boolean.valueOf(value));
			return;
		}

		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("setting_value", value);
			int rowsAffected = db.update(getSettingsTableName(), cv, "setting_key=?", new String[] { setting });
			if (rowsAffected == 0) {
				cv.put("setting_key", setting);
				long rowAffected = db.insert(getSettingsTableName(), null, cv);
				if (rowAffected == -1) {
					throw new Exception("Insert failed");
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The default is returned only when getSettings yields null, meaning no row was found or the
	 * read failed.
	 */
	public String getSettings(String setting, String defaultValue) {
		String value = getSettings(setting);
		return value != null ? value : defaultValue;
	}

	/**
	 * Returns null when no row matches or the query throws; the error itself is swallowed.
	 */
	public String getSettings(String setting) {
		String value = null;

		if (setting.equals("app_demo_mode")) {
			return String.valueOf(isDemoMode());
		}

		Cursor c = null;
		try {
			c = getReadableDatabase().rawQuery(getSettingQuery(SETTINGS_SELECT), new String[] { setting });
			if (c.moveToFirst()) {
				value = c.getString(0);
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return value;
	}

	/**
	 * Indexes 1 and 2 are setting_key and setting_value by the SETTINGS_CREATE column order. The
	 * serial is dropped, so a key stored for two boxes appears twice. Any error gives an empty
	 * array.
	 */
	public Setting[] getAllSettings() {
		Cursor c = null;
		Setting[] ret;
		ArrayList<Setting> items = new ArrayList<Setting>();
		try {
			c = getReadableDatabase().rawQuery(getSettingQuery(ALL_SETTINGS_SELECT), new String[] {});
			while (c.moveToNext()) {
				items.add(new Setting(c.getString(1), c.getString(2)));
			}
			ret = items.toArray(new Setting[items.size()]);
		} catch (Exception e) {
			ret = new Setting[] {};
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return ret;
	}

	/**
	 * Removes the key for every box and the global row alike; the number of deleted rows is only
	 * logged.
	 */
	public void deleteSetting(String key) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			int i = db.delete(getSettingsTableName(), "setting_key=?", new String[] { key });
			Log.d("DB", String.valueOf(i));
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a new database at path holding a copy of the main settings table only. The old file
	 * is deleted, the table is created with the current schema, and then the file is attached to
	 * the app database so rows can be copied over with SELECT *, which depends on the two tables
	 * having the same column order.
	 */
	public void export(String path) {
		File f = new File(path);
		if (f.exists()) {
			f.delete();
		}

		final String backupPath = path;

		SQLiteDatabase backupDatabase = SQLiteDatabase.openOrCreateDatabase(backupPath, null);
		backupDatabase.execSQL(SETTINGS_CREATE.replace("@settings_table", SETTINGS_TABLE));
		backupDatabase.close();

		SQLiteDatabase db = getReadableDatabase();
		db.execSQL("ATTACH DATABASE ? AS destination;", new Object[] { backupPath });
		db.execSQL("INSERT INTO destination." + SETTINGS_TABLE + " SELECT * FROM " + SETTINGS_TABLE + ";");
		db.execSQL("DETACH destination;");
	}

	/**
	 * Copies the database file byte for byte into the app's external files folder, then shows the
	 * target path in a Toast, which must be made on a thread with a Looper. Stream errors are
	 * thrown to the caller.
	 */
	public static void backupDatabase(Context context) throws IOException {
		File dbFile = context.getDatabasePath(DATABASE_NAME);
		FileInputStream fis = new FileInputStream(dbFile);

		// The app's own folder on external storage: other apps can't read the passwords it holds.
		String outFileName = context.getExternalFilesDir(null) + "/" + DATABASE_NAME.toLowerCase() + ".sqlite";

		OutputStream output = new FileOutputStream(outFileName);

		byte[] buffer = new byte[1024];
		int length;
		while ((length = fis.read(buffer)) > 0) {
			output.write(buffer, 0, length);
		}

		output.flush();
		output.close();
		fis.close();

		Toast.makeText(context, outFileName, Toast.LENGTH_LONG).show();
	}

	/**
	 * Copies the asset zip to the cache folder, unpacks it there, and reads the text file with the
	 * same base name: "meters.zip" becomes "meters.txt". In one transaction it runs createQuery,
	 * deletes earlier rows whose nid is 'demo_data', and inserts one row per parsed line. When the
	 * text file is missing, nothing is imported.
	 */
	public void importDemoData(Context context, String demo_zip_file, String createQuery, String table, ContentValuesProvider contentValuesProvider) throws IOException {
		String dbFolder = context.getCacheDir().getAbsolutePath();
		InputStream fi = context.getAssets().open(demo_zip_file);
		FileOutputStream fo = new FileOutputStream(dbFolder + "/" + demo_zip_file);
		// The whole asset is read with a single read call into a buffer sized by available().
		int size = fi.available();
		byte[] buffer = new byte[size];
		fi.read(buffer);
		fi.close();
		if (!new File(dbFolder).exists()) {
			new File(dbFolder).mkdirs();
		}
		fo.write(buffer);
		fo.flush();
		fo.close();

		DecompressFile decompressFile = new DecompressFile(dbFolder + "/" + demo_zip_file, dbFolder + "/");
		decompressFile.unpackZip(dbFolder + "/", dbFolder + "/" + demo_zip_file);
		String workingPath = demo_zip_file.replace(".zip", ".txt");
		File file = new File(dbFolder + "/" + workingPath);

		SQLiteDatabase db = this.getWritableDatabase();

		if (file.exists()) {

			FileInputStream is = new FileInputStream(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			// The first line is skipped
			String line = reader.readLine();

			db.beginTransaction();
			db.execSQL(createQuery);
			db.delete(table, "nid=?", new String[] { "demo_data" });

			// The header line was consumed above, so each pass reads the next data line; a line
			// containing "NULL" anywhere is skipped, and the null returned at end of file ends the
			// loop.
			while (line != null) {
				line = reader.readLine();
				if (line != null && !line.contains("NULL")) {
					ContentValues cv = contentValuesProvider.parseString(line);
					db.insert(table, null, cv);
				}
			}
			
            // Marking the transaction successful before ending it commits the table creation, the
            // delete and all inserts together.
            db.setTransactionSuccessful();
            db.endTransaction();

		}
	}

	/**
	 * Updates app_demo_mode in the main table, which getSettingsTableName consults, so the change
	 * redirects all later settings calls. Errors are swallowed.
	 */
	public void setDemoMode(boolean enable) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("setting_value", String.valueOf(enable));
			int rowsAffected = db.update(SETTINGS_TABLE, cv, "setting_key='app_demo_mode'", null);
			if (rowsAffected == 0) {
				cv.put("setting_key", "app_demo_mode");
				long rowAffected = db.insert(getSettingsTableName(), null, cv);
				if (rowAffected == -1) {
					throw new Exception("Insert failed");
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * False when no row exists, when the read fails, or when the stored text is anything but
	 * "true" in any letter case: Boolean.valueOf turns "TRUE" into true and "yes" into false.
	 */
	public boolean isDemoMode() {
		boolean enable = false;

		Cursor c = null;
		try {
			// Demo is always stored in the main table
			c = getReadableDatabase().rawQuery(getSettingQuery(SETTINGS_SELECT, SETTINGS_TABLE), new String[] { "app_demo_mode" });
			if (c.moveToFirst()) {
				enable = Boolean.valueOf(c.getString(0));
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return enable;
	}

	/**
	 * Like getSettings, but it also filters by box; the arguments are bound key first, then
	 * serial, matching the order of the placeholders in WB_SETTINGS_SELECT.
	 */
	public String getWBSettings(String wbSerial, String setting) {
		String value = null;

		if (setting.equals("app_demo_mode")) {
			return String.valueOf(isDemoMode());
		}

		Cursor c = null;
		try {
			c = getReadableDatabase().rawQuery(getSettingQuery(WB_SETTINGS_SELECT), new String[] { setting, wbSerial });
			if (c.moveToFirst()) {
				value = c.getString(0);
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return value;
	}

	/**
	 * The default is used only when no row matches for this box or the read fails.
	 */
	public String getWBSettings(String wbSerial, String setting, String defaultValue) {
		String value = getWBSettings(wbSerial, setting);
		return value != null ? value : defaultValue;
	}

	/**
	 * Deletes only this box's row for the key; any error is ignored.
	 */
	public void deleteWBSetting(String wbSerial, String key) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.delete(getSettingsTableName(), "setting_key=? AND wbserial=?", new String[] { key, wbSerial });
		} catch (Exception e) {
		}
	}

	/**
	 * The table name is already part of the query, so getSettingQuery finds no placeholder and
	 * leaves it unchanged. Null serials (global rows) and the literal "demo" are skipped. A query
	 * error returns null rather than an empty list.
	 */
	public ArrayList<String> getWhiteBoxIds() {
		ArrayList<String> items;
		String query = "SELECT DISTINCT(wbserial) FROM " + getSettingsTableName();
		Cursor c = null;
		try {
			c = getReadableDatabase().rawQuery(getSettingQuery(query), new String[] {});
			items = new ArrayList<String>();
			while (c.moveToNext()) {
				String ret = c.getString(0);
				if (!"demo".equals(ret) && ret != null) {
					items.add(ret);
				}
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return items;
	}

	/**
	 * Always targets the main table, whatever the demo mode, and unlike the other writers it lets
	 * exceptions reach the caller.
	 */
	public void removeAllWBSetting(String serial) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(SETTINGS_TABLE, "wbserial=?", new String[] { serial });
	}

}
